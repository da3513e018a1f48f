/*
 * Describes an ETL dataset by its type, chainset and chain strings, as a Dataset with circe JSON
 * codecs.
 */
package ambience.developer.`export`

import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder
import io.circe.Decoder
import io.circe.Encoder

final case class ETLDataset(
  datasetType: String,
  chainset: String,
  chain: String,
) extends Dataset
object ETLDataset {
  /**
   * Derived from the case class fields, so adding or renaming one changes the encoded JSON and
   * what decodes.
   */
  implicit val etlEncoder: Encoder[ETLDataset] = ConfiguredEncoder.derived
  implicit val etlDecoder: Decoder[ETLDataset] = ConfiguredDecoder.derived
}

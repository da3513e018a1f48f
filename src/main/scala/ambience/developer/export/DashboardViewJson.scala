/*
 * Carries a dataset name and a subset name as one value that circe can encode and decode as JSON.
 */
package ambience.developer.`export`

import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder
import io.circe.Decoder
import io.circe.Encoder

final case class DashboardViewJson(
  datasetName: String,
  subsetName: String,
)
object DashboardViewJson {
  /**
   * Both codecs are derived from the three-field constructor, so renaming a field changes the JSON
   * shape.
   */
  implicit val encoder: Encoder[DashboardViewJson] = ConfiguredEncoder.derived
  implicit val decoder: Decoder[DashboardViewJson] = ConfiguredDecoder.derived
}

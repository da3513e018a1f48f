/*
 * Holds an exported dashboard's pages keyed by string, with derived circe codecs that write the
 * map as one JSON object.
 */
package ambience.developer.`export`

import io.circe.derivation._
import io.circe.{Decoder, Encoder}

object Dashboard {
  implicit val encoder: Encoder[Dashboard] = ConfiguredEncoder.derived
  implicit val decoder: Decoder[Dashboard] = ConfiguredDecoder.derived
}

final case class Dashboard(pages: Map[String, DashboardPage])

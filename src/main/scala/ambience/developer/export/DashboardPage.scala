/*
 * Describes one dashboard page, a name and an ordered list of views, read and written through
 * circe-derived codecs.
 */
package ambience.developer.`export`

import io.circe.derivation._
import io.circe.{Decoder, Encoder}

object DashboardPage {
  implicit val encoder: Encoder[DashboardPage] = ConfiguredEncoder.derived
  implicit val decoder: Decoder[DashboardPage] = ConfiguredDecoder.derived
}

final case class DashboardPage(name: String, views: List[DashboardView])

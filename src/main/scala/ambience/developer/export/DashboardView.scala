/*
 * Wraps one view's DashboardViewJson payload; deriving these codecs requires DashboardViewJson to
 * have its own circe Encoder and Decoder.
 */
package ambience.developer.`export`

import io.circe.derivation._
import io.circe.{Decoder, Encoder}

object DashboardView {
  implicit val encoder: Encoder[DashboardView] = ConfiguredEncoder.derived
  implicit val decoder: Decoder[DashboardView] = ConfiguredDecoder.derived
}

final case class DashboardView(view: DashboardViewJson)

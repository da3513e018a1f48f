/*
 * Wraps a list of Node values for JSON exchange.
 */
package workflow.designer.panels.propertysheet

import io.circe._

case class Holder(nodes: List[Node])

object Holder {
  /**
   * circe writes this as a JSON object with a nodes field.
   */
  implicit val encoder: Encoder[Holder] = Encoder.AsObject.derived[Holder]
  implicit val decoder: Decoder[Holder] = Decoder.derived[Holder]
}

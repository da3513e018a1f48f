/*
 * Holds a node id with an optional state type, plus derived circe JSON codecs for both.
 */
package workflow.designer.panels.propertysheet

import io.circe.{Decoder, Encoder}
import workflow.model._

object Node {
  implicit val stateTypeDecoder: Decoder[StateType] = Decoder.derived
  implicit val stateTypeEncoder: Encoder[StateType] = Encoder.derived
  /**
   * Uses the StateType codecs above for the optional field.
   */
  implicit val encoder: Encoder[Node] = Encoder.derived
  implicit val decoder: Decoder[Node] = Decoder.derived
}

case class Node(id: Int, stateType: Option[StateType])

/*
 * Defines a closed set of two chain kinds, Chain and GuardChain, with circe JSON codecs derived
 * under the default configuration.
 */
package workflow.model

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
 * Sealed, so the derived codecs cover only the case objects declared in this file.
 */
sealed trait ChainType

object ChainType {
  implicit val encoder: Encoder[ChainType] = ConfiguredEncoder.derived(using Configuration.default)
  implicit val decoder: Decoder[ChainType] = ConfiguredDecoder.derived(using Configuration.default)
}

case object Chain extends ChainType

case object GuardChain extends ChainType

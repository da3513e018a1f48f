// Stand-in for the maker's log message type: None for success, Error with its text.
package com.elixirtech.arch

sealed trait LogMessage

object LogMessage {
  case object None extends LogMessage
  final case class Error(msg: String) extends LogMessage
}

// Stand-in for the maker's byte holders: the bytes of an upload or of a file read back.
package com.elixirtech.arch

trait DataBytes {
  def bytes: Array[Byte]
}

final case class FullDataBytes(bytes: Array[Byte]) extends DataBytes

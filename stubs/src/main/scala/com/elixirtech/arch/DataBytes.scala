// Stand-in for the maker's upload contents: bytes held in memory, in a file, or none.
package com.elixirtech.arch

import java.io.File
import java.nio.file.Files

sealed trait DataBytes {
  def bytes: Array[Byte]
}

case object NoDataBytes extends DataBytes {
  val bytes: Array[Byte] = Array.emptyByteArray
}

final case class FullDataBytes(bytes: Array[Byte]) extends DataBytes

final case class FileDataBytes(file: File) extends DataBytes {
  def bytes: Array[Byte] = Files.readAllBytes(file.toPath)
}

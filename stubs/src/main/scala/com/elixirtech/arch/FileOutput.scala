// Stand-in for the maker's file-output helpers: file.output.buffered(n).utf8 gives a buffered UTF-8 writer.
package com.elixirtech.arch

import java.io.{BufferedOutputStream, File, FileOutputStream, OutputStream, OutputStreamWriter, Writer}
import java.nio.charset.StandardCharsets.UTF_8

extension (file: File) def output: OutputStream = new FileOutputStream(file)

extension (out: OutputStream) {
  def buffered(size: Int): OutputStream = new BufferedOutputStream(out, size)
  def utf8: Writer = new OutputStreamWriter(out, UTF_8)
}

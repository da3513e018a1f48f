// Stand-in for the maker's service registry: the program start registers, the modules get by type.
package com.elixirtech.arch

import scala.collection.concurrent.TrieMap
import scala.reflect.ClassTag

object Elixir {
  private val registry = TrieMap.empty[Class[?], Any]

  def register[T](value: T)(using ct: ClassTag[T]): T = { registry.update(ct.runtimeClass, value); value }

  def get[T](using ct: ClassTag[T]): T =
    registry.getOrElse(ct.runtimeClass, throw new NoSuchElementException(s"Not registered: ${ct.runtimeClass.getName}")).asInstanceOf[T]
}

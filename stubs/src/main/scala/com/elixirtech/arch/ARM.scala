// Stand-in for the maker's resource management: what a block manages is closed when it ends.
package com.elixirtech.arch

final class ARM {
  private var resources: List[AutoCloseable] = Nil

  def manage[R <: AutoCloseable](r: R): R = { resources ::= r; r }
}

object ARM {
  def run[A](body: ARM => A): A = {
    val arm = new ARM
    try body(arm) finally arm.resources.foreach(_.close())
  }
}

// Stand-in for the maker's virtual DOM: the element tree a rendered report is built as.
package com.elixirtech.vdom

final case class AttrKey(name: String)

sealed trait VNode

final case class VElement(tag: String, attributes: Map[AttrKey, String] = Map.empty, children: Seq[VNode] = Nil) extends VNode

final case class VText(text: String) extends VNode

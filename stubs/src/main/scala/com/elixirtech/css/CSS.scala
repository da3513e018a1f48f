// Stand-in for the maker's CSS rule DSL: rules of attributes, nested rules, printing as CSS text.
package com.elixirtech.css

object CSS {
  case class Attr(name: String, value: String)

  case class Rule(selector: String, attrs: List[Attr] = Nil, nested: List[Rule] = Nil) {
    def +(a: Attr): Rule = copy(attrs = attrs :+ a)
    def &(r: Rule): Rule = copy(nested = nested :+ r)

    /** A nested selector starting with ':' qualifies this one; any other is a descendant. */
    override def toString: String =
      (s"$selector { ${attrs.map(a => s"${a.name}: ${a.value};").mkString(" ")} }" ::
        nested.map(n => n.copy(selector = if (n.selector.startsWith(":")) selector + n.selector else s"$selector ${n.selector}").toString)).mkString("\n")
  }

  class Prop(name: String) {
    def apply(values: String*): Attr = Attr(name, values.mkString(" "))
  }

  val height          = Prop("height")
  val padding         = Prop("padding")
  val color           = Prop("color")
  val backgroundColor = Prop("background-color")
  val fontSize        = Prop("font-size")
  object float extends Prop("float") { def left = apply("left"); def right = apply("right") }
  object display extends Prop("display") { def flex = apply("flex") }
  object textAlign extends Prop("text-align") { def center = apply("center") }
  object cursor extends Prop("cursor") { def pointer = apply("pointer") }

  val grey3 = "#333"
  val grey6 = "#666"

  extension (n: Int | Double) def rem: String = s"${n}rem"
  def %%(n: Int): String = s"$n%"
}

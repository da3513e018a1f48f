// Stand-in for the jQuery facade: each JQuery is one element of an in-memory page tree that prints
// itself as HTML and fires its click handlers.
package org.querki.jquery

import scala.collection.mutable.{LinkedHashMap, ListBuffer}

class JQueryEventObject(val target: JQuery)

class JQuery(val tag: String) {
  val attrs    = LinkedHashMap.empty[String, String]
  val children = ListBuffer.empty[JQuery]
  private var content = ""
  private val clickHandlers = ListBuffer.empty[JQueryEventObject => Any]

  def attr(name: String, value: String): this.type = { attrs(name) = value; this }
  def addClass(c: String): this.type = attr("class", (attrs.get("class").toList :+ c).mkString(" "))
  def text(s: String): this.type = { content = s; children.clear(); this }
  def `val`(): String = attrs.getOrElse("value", "")
  def `val`(v: String): this.type = attr("value", v)
  def appendTo(parent: JQuery): this.type = { parent.children += this; this }

  def click(handler: JQueryEventObject => Any): this.type = { clickHandlers += handler; this }

  /** A click: a checkbox toggles, as a browser's would, then the handlers run. */
  def click(): this.type = {
    if (attrs.get("type").contains("checkbox")) { if (attrs.remove("checked").isEmpty) attr("checked", "checked") }
    clickHandlers.foreach(_(new JQueryEventObject(this)))
    this
  }

  /** A browser would send the form; the page records it. */
  def submit(): this.type = { $.submitted += this; this }

  def outerHtml: String = {
    val as = attrs.map((k, v) => s""" $k="${JQuery.escape(v)}"""").mkString
    if (Set("img", "input")(tag)) s"<$tag$as>"
    else s"<$tag$as>${JQuery.escape(content)}${children.map(_.outerHtml).mkString}</$tag>"
  }
}

object JQuery {
  def escape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}

object $ {
  /** The forms submitted on this page, in order. */
  val submitted = ListBuffer.empty[JQuery]

  /** A new element from HTML's opening tag and its attributes. */
  def apply(html: String): JQuery = {
    val open = "<(\\w+)([^>]*)>".r.findFirstMatchIn(html).getOrElse(throw new IllegalArgumentException(s"Not HTML: $html"))
    val el = new JQuery(open.group(1))
    """([\w-]+)\s*=\s*(?:'([^']*)'|"([^"]*)")""".r.findAllMatchIn(open.group(2)).foreach(m => el.attr(m.group(1), Option(m.group(2)).getOrElse(m.group(3))))
    el
  }
}

// Stand-in for the maker's text template: each ${name} replaced by what the lookup gives for name.
package com.elixirtech.arch.param

import scala.util.matching.Regex

final case class Template(text: String) {
  def substitute(lookup: String => Option[String]): String =
    Template.Placeholder.replaceAllIn(text, m => Regex.quoteReplacement(lookup(m.group(1)).getOrElse(m.matched)))
}

object Template {
  private val Placeholder = """\$\{([^}]*)\}""".r
}

// Stand-in for the maker's jQuery helpers: Div and Img elements, and I18N strings from the
// i18n.properties resource.
package com.elixirtech.jquery

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Properties

import org.querki.jquery.JQuery

object Div {
  def apply(cls: String): JQuery = new JQuery("div").addClass(cls)
}

object Img {
  def apply(src: String): JQuery = new JQuery("img").attr("src", src)
}

object I18N {
  private val strings = new Properties()
  Option(getClass.getResourceAsStream("/i18n.properties")).foreach { in =>
    try strings.load(new InputStreamReader(in, UTF_8)) finally in.close()
  }

  /** The string for the key, or the key itself when there is none. */
  def lookup(key: String): String = strings.getProperty(key, key)
}

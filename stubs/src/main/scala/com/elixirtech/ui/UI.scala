// Stand-in for the maker's UI components: the web app, fixed panels, table edit panels and checkbox
// choosers, each building its elements in the in-memory page tree.
package com.elixirtech.ui

import com.elixirtech.jquery.Div
import org.querki.jquery.JQuery

/** The page's app, which its components belong to. */
class WebApp[A, S, Act]

trait WebComponent[A, S, Act] {
  def webApp: WebApp[A, S, Act]
  def setState(cs: S): Unit
}

class FixedPanel(cls: String) {
  val div = Div(cls)
}

/** Edits one item of a table: a title over the edit panel the subclass fills. */
abstract class TableEditComponent[T](owner: AnyRef, title: String, item: T) {
  val div = Div("table-edit")
  Div("title").text(title).appendTo(div)
  val editPanel = Div("edit-panel").appendTo(div)

  /** The item with the panel's edits, or why they can't be saved. */
  def getValidatedChanges: Either[String, T]
}

/** A label over a checkbox per key, all checked at first. */
class CheckboxChooser(label: String, keys: List[CheckboxChooser.Key]) {
  val div = Div("checkbox-chooser")
  Div("label").text(label).appendTo(div)
  val boxes = keys.map(k => new JQuery("input").attr("type", "checkbox").attr("value", k.value).attr("checked", "checked").appendTo(div))

  def appendTo(parent: JQuery): this.type = { div.appendTo(parent); this }

  def chosen: List[CheckboxChooser.Key] = boxes.filter(_.attrs.contains("checked")).map(b => CheckboxChooser.Key(b.`val`()))
}

object CheckboxChooser {
  case class Key(value: String)
}

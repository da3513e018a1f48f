// Stand-in for the maker's roles and workgroups choosers, which save the checked keys into the
// edited item's JSON.
package com.elixirtech.config

import com.elixirtech.ui.{CheckboxChooser, TableEditComponent}
import io.circe.Json

class Roles[T](te: TableEditComponent[T], label: String, keys: List[CheckboxChooser.Key]) extends CheckboxChooser(label, keys) {
  def save(json: Json): Json = json.mapObject(_.add("roles", Json.fromValues(chosen.map(k => Json.fromString(k.value)))))
}

class Workgroups[T](te: TableEditComponent[T], label: String, keys: List[CheckboxChooser.Key]) extends CheckboxChooser(label, keys) {
  def save(json: Json): Json = json.mapObject(_.add("workgroups", Json.fromValues(chosen.map(k => Json.fromString(k.value)))))
}

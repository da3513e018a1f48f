// Stand-in for the maker's JSON processor: runs edit actions (Remove of a dotted field path) on JSON.
package com.elixirtech.coredata

import io.circe.Json

object JsonProcessor {
  final case class JsonPath(path: String) {
    val fields: List[String] = path.split('.').toList
  }

  final case class Remove(path: JsonPath)

  def run(actions: List[Remove])(json: Json): Json = actions.foldLeft(json)((j, a) => run(a)(j))

  def run(action: Remove)(json: Json): Json = remove(action.path.fields, json)

  private def remove(fields: List[String], json: Json): Json = fields match {
    case f :: Nil  => json.mapObject(_.remove(f))
    case f :: rest => json.mapObject(o => o(f).fold(o)(v => o.add(f, remove(rest, v))))
    case Nil       => json
  }
}

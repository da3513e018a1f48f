// Stand-in for the maker's data model: a schema, the named fields of the rows an export writes.
package com.elixirtech.coredata

object Data {
  final case class Schema(fields: List[String])
}

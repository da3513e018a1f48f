// Stand-in for the maker's MongoDB imports: the filters and find options the queries use.
package com.elixirtech.mongodb

object Imports {
  val Filters: org.mongodb.scala.model.Filters.type = org.mongodb.scala.model.Filters
  val FindOptions: com.elixirtech.mongodb.FindOptions.type = com.elixirtech.mongodb.FindOptions
}

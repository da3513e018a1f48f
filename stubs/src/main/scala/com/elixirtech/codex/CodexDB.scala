// Stand-in for the maker's codex document store: named collections in the program's MongoDB.
package com.elixirtech.codex

import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.model.Filters

type CodexCollection = RichMongoCollection
type CodexFilter = Bson

object CodexFilter {
  def Eq(field: String, value: BsonValue): CodexFilter = Filters.eq(field, value)
}

class CodexDB(mongoDB: MongoDB) {
  def getCodexCollection(name: String): Task[CodexCollection] = Task(new RichMongoCollection(mongoDB.database.getCollection(name)))
}

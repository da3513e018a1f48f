// Stand-in for the maker's audit API: an appender that records who did what in which component,
// one document per entry in a MongoDB collection.
package com.elixirtech.api

import com.elixirtech.mongodb.RichMongoCollection
import monix.eval.Task
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.collection.immutable.Document

object AuditAPI {
  final case class Component(name: String)

  class AuditAppender(entries: RichMongoCollection) {
    def append(component: Component, user: String, action: String, detail: String): Task[Unit] =
      entries.insertOneT(Document("component" -> component.name, "user" -> user, "action" -> action, "detail" -> detail,
        "time" -> BsonDateTime(System.currentTimeMillis))).map(_ => ())
  }
}

// Stand-in for the maker's MongoDB handle: the client, the database and the executor the modules use.
package com.elixirtech.mongodb

import monix.execution.Scheduler
import org.mongodb.scala.{MongoClient, MongoDatabase}

final case class SysConfig(exeCxt: Scheduler)

class MongoDB(val client: MongoClient, val database: MongoDatabase, val sysConfig: SysConfig)

object MongoDB {
  def apply(uri: String, databaseName: String): MongoDB = {
    val client = MongoClient(uri)
    new MongoDB(client, client.getDatabase(databaseName), SysConfig(Scheduler.global))
  }
}

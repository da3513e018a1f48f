/*
 * Stores CMS designer content in a MongoDB collection whose name the implementing class supplies,
 * next to fixed group and site collections. Implementations provide the collection name, the
 * database handle and both load methods. save calls load first, so a record is written only if
 * load finds it. Saving takes the id from the JSON, then sets only the content field and stamps
 * lastModified. It logs and returns Task.unit when the id, the existing record or the content is
 * missing.
 */
package ambience
package cms
package designer
package db

import com.elixirtech.mongodb.{ MongoDB, RichMongoCollection }
import monix.eval.Task
import org.bson.BsonValue
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{ Filters, Updates }
import module.UserDB.User
import Lenses._
import io.circe.Json

trait CMSDesignerDB extends com.elixirtech.arch.LoggingHelper2 {

  import org.mongodb.scala.bson.{ BsonInt32, BsonString }

  val collection: String
  val mongoDB: MongoDB
  implicit val exeCxt: monix.execution.Scheduler = mongoDB.sysConfig.exeCxt

  /**
   * Lazy so the abstract collection name is read after the implementing class sets it, not while
   * the trait is still being built.
   */
  lazy val db       = new RichMongoCollection(mongoDB.database.getCollection(collection))
  lazy val groupsDB = new RichMongoCollection(mongoDB.database.getCollection("CMSGroups"))
  lazy val sitesDB  = new RichMongoCollection(mongoDB.database.getCollection("CMSSites"))

  /**
   * Yields None if any of the seven fields is missing or has another BSON type; for example, a
   * contentVersion stored as Int64 fails the BsonInt32 lookup.
   */
  def buildPage(d: Document): Option[Page] =
    for {
      id         <- d.get[BsonString]("_id")
      name       <- d.get[BsonString]("name")
      version    <- d.get[BsonInt32]("contentVersion")
      group      <- d.get[BsonString]("group")
      url        <- d.get[BsonString]("urlMapping")
      pageName   <- d.get[BsonString]("urlPageName")
      template   <- d.get[BsonString]("template")
    } yield Page(id.getValue, name.getValue, version.getValue, group.getValue,
      url.getValue, pageName.getValue, template.getValue)

  def load(user: User, id: String): Task[Either[String, Json]]
  def loadByName(user: User, name: String): Task[Either[String, Json]]

  def getId(json: Json): Either[String, String] = _Id.getOption(json) match {
    case Some(id) => Right(id)
    case None     => Left(s"id not found in $json")
  }

  def save(user: User, json: Json): Task[Unit] = {
    log.info(s"Saving Contents $collection")
    getId(json) match {
      case Left(msg) =>
        log.error(msg)
        Task.unit
      case Right(id) =>
        load(user, id) flatMap {
          case Right(_) =>
            val optUpdates: Option[Bson] = for {
              // The JSON is reparsed as BSON only to copy its content value unchanged; without
              // content, no update is sent.
              c <- Document(json.noSpaces).get[BsonValue]("content")
            } yield {
              val mods = Updates.set("content", c)
              Updates.combine(mods, Updates.set("lastModified", BsonDateTime(System.currentTimeMillis)))
            }
            optUpdates match {
              case Some(updates) => db.updateOneT(Filters.eq("_id", BsonString(id)), updates).map(_ => ())
              case None => Task.unit
            }
          case Left(msg) =>
            log.error(msg)
            Task.unit
        }
    }
  }

}

/*
 * Serves resource lookups from the CMSResources Mongo collection, matching only documents that
 * have a storeCategoryName field. Each query projects a few fields, turns the matching BSON into
 * JSON text and parses it again with circe, logging parse errors instead of failing. Binary
 * content goes to BinaryStoreHelper instead.
 */
package ambience.cms.db

import ambience.api.BinaryStore.{ContentId, LocationId}
import ambience.cms.management.resources.BinaryStoreHelper
import ambience.framework.DocumentManager2
import ambience.module.UserDB.User
import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.{Filters, Projections}

class CMSResourcesMongoDB(val mongoDB: MongoDB) extends CMSResourcesDB with LoggingHelper2 {

  /**
   * The Task combinators below need this implicit scheduler, which comes from the MongoDB config.
   */
  implicit val exeCxt: monix.execution.Scheduler = mongoDB.sysConfig.exeCxt

  /**
   * Lazy, so the collection handle is first obtained on the first query.
   */
  lazy val resourcesDB               = new RichMongoCollection(mongoDB.database.getCollection[Document]("CMSResources"))

  override def getResourcesByContentType(user: User, mimeTypeList: List[String]): Task[Json] = {
    // For example, List("image/png", "text/css") matches either type, while an empty list matches
    // nothing and yields an empty JSON array.
    val in = Filters.in("contentType", mimeTypeList.map(mt => BsonString(mt)):_*)
    // Each document is serialized and joined into one array literal, so a single parse gives a
    // Json array; the include projection still returns _id by default.
    resourcesDB.findO(Filters.and(DocumentManager2.exists("storeCategoryName"), in), 
        FindOptions(Some(Projections.include("storeCategoryName", "store", "category", "name")))).toListL.map(
        reply => parse(reply.map(_.toJson()).mkString("[", ",\n", "]")) match {
                    // A parse failure gives an empty array, not a failed Task.
                    case Left(err) => { log.error(s"Error parsing BSON json output: $err"); Json.fromValues(Nil) }
                    case Right(json) => json
                 })
  }

  def getResources(user: User, storeCategoryName: String): Task[Option[Json]] = {
    val cn = Filters.eq("storeCategoryName", BsonString(storeCategoryName))
    resourcesDB.findO(Filters.and(DocumentManager2.exists("storeCategoryName"), cn),
    FindOptions(Some(Projections.include("storeCategoryName", "contentType", "contentId")))).firstOptionL.map(
        _.flatMap(doc => parse(doc.toJson()) match {
                    // A parse failure gives None, the same result as finding no match.
                    case Left(err) => { log.error(s"Error parsing BSON json output: $err"); Option.empty[Json] }
                    case Right(json) => Some(json)
                  }
      )
      )
  }

  override def getResourcesByStoreCategoryName(user: User, storeCategoryName: String): Task[Option[Json]] = {
    val cn = Filters.eq("storeCategoryName", BsonString(storeCategoryName))
    resourcesDB.findO(Filters.and(DocumentManager2.exists("storeCategoryName"), cn),
    FindOptions(Some(Projections.include("storeCategoryName", "contentType", "contentId")))).firstOptionL.map(
        _.flatMap(doc => parse(doc.toJson()) match {
                    case Left(err) => { log.error(s"Error parsing BSON json output: $err"); Option.empty[Json] }
                    case Right(json) => Some(json)
                  }
      )
      )
  }  

  /**
   * Reads straight from the binary store without using the Mongo collection.
   */
  override def getContentFromBinaryStore(store: LocationId, contentId: ContentId): Task[Option[Array[Byte]]] =
      BinaryStoreHelper.getBytes(store, contentId)

}

/*
 * Each write gets a fresh random UUID as its _id. A read must name both that id and the location
 * it was written under, so the right id with another location finds nothing.
 */
package ambience.api

import java.util.UUID

import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.{and, equal}

import BinaryStore._

/** The binary store in MongoDB: one document per content, its bytes beside its location. */
class BinaryStoreMongoDB(mongoDB: MongoDB) extends BinaryStore {
  /**
   * Lazy, so the collection is looked up at first use rather than at construction.
   */
  private lazy val contents = new RichMongoCollection(mongoDB.database.getCollection("BinaryStore"))

  def write(location: LocationId, bytes: Array[Byte]): Task[ContentId] = {
    val id = UUID.randomUUID.toString
    contents.insertOneT(Document("_id" -> id, "location" -> location.value, "data" -> BsonBinary(bytes))).map(_ => ContentId(id))
  }

  def read(location: LocationId, contentId: ContentId): Task[Option[Array[Byte]]] =
    // Gives None when no document matches or the match has no binary "data" field.
    contents.findOneO(and(equal("_id", BsonString(contentId.value)), equal("location", BsonString(location.value))))
      .firstOptionL.map(_.flatMap(_.get[BsonBinary]("data")).map(_.getData))
}

package ambience.chunk

import java.util.UUID

import com.elixirtech.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import monix.eval.Task
import org.mongodb.scala.bson.BsonBinary
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.equal
import org.mongodb.scala.model.Sorts.ascending

/** Files kept in a MongoDB collection as numbered chunks of at most chunkSize bytes. */
class ChunkDB(mongoDB: MongoDB, collectionName: String, chunkSize: Int) {
  private lazy val chunks = new RichMongoCollection(mongoDB.database.getCollection(collectionName))

  /** Stores the bytes (an empty file as one empty chunk) and answers the file's id. */
  def write(bytes: Array[Byte]): Task[String] = {
    val fileId = UUID.randomUUID.toString
    val parts  = if (bytes.isEmpty) List(bytes) else bytes.grouped(chunkSize).toList
    Task.traverse(parts.zipWithIndex) { case (part, n) =>
      chunks.insertOneT(Document("fileId" -> fileId, "n" -> n, "data" -> BsonBinary(part)))
    }.map(_ => fileId)
  }

  /** The file's bytes, None when the collection holds no chunk of it. */
  def read(fileId: String): Task[Option[Array[Byte]]] =
    chunks.findO(equal("fileId", fileId), FindOptions.sorts(ascending("n"))).toListL.map {
      case Nil  => None
      case docs => Some(docs.flatMap(_.get[BsonBinary]("data").map(_.getData)).toArray.flatten)
    }
}

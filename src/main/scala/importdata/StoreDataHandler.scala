package importdata

import java.io.File

import scala.jdk.CollectionConverters._

import ambience.ie.FileUploadUtil
import ambience.module.UserDB.User
import com.elixirtech.arch.{Elixir, LoggingHelper2}
import com.elixirtech.gravity.Gravity.FileUploadItem
import com.elixirtech.mongodb.MongoDB
import com.mongodb.MongoBulkWriteException
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.InsertManyOptions

object StoreDataHandler extends LoggingHelper2 {

  /** An upload to store: records go into colName (an xlsx's sheets into collections named from it). */
  final case class Context(user: User, fileName: String, file: FileUploadItem, colName: String, optPassword: Option[String] = None)

  /**
   * Stores what read finds in the upload, collection by collection, in unordered batches so every
   * duplicate _id is reported. The count of records stored, or why not.
   */
  def store(cxt: Context)(read: File => Seq[(String, Seq[Document])]): Task[Either[String, Long]] =
    Task(FileUploadUtil.withFile(cxt.file)(read))
      .flatMap(Task.traverse(_) { case (colName, docs) =>
        val col = Elixir.get[MongoDB].database.getCollection(colName)
        Task.traverse(docs.grouped(1000).toList)(b => Task.fromReactivePublisher(col.insertMany(b, InsertManyOptions().ordered(false))).as(b.size.toLong))
      })
      .map(counts => Right(counts.flatten.sum))
      .onErrorRecover {
        case e: MongoBulkWriteException =>
          ImportLogging.duplicatesFound(cxt, Util.duplicateIds(e))
          Left(s"Duplicate _id found in ${cxt.fileName}")
        case e: Exception =>
          log.error(s"Storing ${cxt.fileName} failed", e)
          Left(Option(e.getMessage).getOrElse(e.toString))
      }
}

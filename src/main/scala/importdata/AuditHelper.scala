/*
 * Writes one audit record per import outcome. success and fail each build an outcome document, and
 * audit adds who ran the import, its id, name, file, action, target database and collection, and
 * the current time. It then logs the record as JSON and inserts it into ImportAudit, waiting for
 * the insert to finish.
 */
package importdata

import ambience.SystemScheduler
import ambience.importdata.ImportModel.ItemImportSettings
import ambience.module.UserDB.User
import com.elixirtech.arch.{Elixir, LoggingHelper2}
import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.collection.immutable.Document

/** Each import's outcome, one record in the ImportAudit collection, written before the import answers. */
object AuditHelper extends LoggingHelper2 {

  implicit val scheduler: Scheduler = SystemScheduler.global

  /**
   * Lazy, so the collection is looked up on the first audit rather than when the object loads.
   */
  lazy val audits = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("ImportAudit"))

  def success(user: User, is: ItemImportSettings, count: Long, revert: Boolean): Unit =
    audit(user, is, Document("result" -> "success", "count" -> count, "revert" -> revert))

  def fail(user: User, is: ItemImportSettings, msg: String): Unit = audit(user, is, Document("result" -> "fail", "msg" -> msg))

  private def audit(user: User, is: ItemImportSettings, outcome: Document): Unit = {
    val record = Document("user" -> user.id, "importId" -> is.importId, "name" -> is.name, "file" -> is.fileInfo.fileName, "action" -> is.action,
      "database" -> is.database, "collection" -> is.collection, "time" -> BsonDateTime(System.currentTimeMillis)) ++ outcome
    log.info(s"Audit ${record.toJson}")
    audits.insertOneT(record).runSyncUnsafe()
  }
}

package ambience.framework

import java.util.UUID

import ambience.module.UserDB.User
import com.elixirtech.api.AuditAPI
import com.elixirtech.arch.{LogMessage, LoggingHelper2}
import com.elixirtech.mongodb.RichMongoCollection
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Updates}

/**
 * Documents identified by a UUID _id and a uniqueKey, owned by the user who adds them, each add and
 * update written to the audit.
 */
trait AuditedUUIDDocumentManager2 extends LoggingHelper2 {
  def cltn: RichMongoCollection
  def uniqueKey: String
  val auditAppender: AuditAPI.AuditAppender
  val auditComponent: AuditAPI.Component

  object clock {
    def now: Long = System.currentTimeMillis
  }

  def get(user: User): Task[Json]
  def get(user: User, uuid: String): Task[Option[Json]]

  /** The file name a document is exported under. */
  def filenameExtractor(json: Json): String

  def extractId(doc: Document): Either[LogMessage, Option[BsonString]] = doc.get[BsonValue]("_id") match {
    case None                => Right(None)
    case Some(id: BsonString) => Right(Some(id))
    case Some(other)         => Left(LogMessage.Error(s"_id is not a UUID: $other"))
  }

  /** The document's key, or a new one for a document that has none yet. */
  def extractKey(doc: Document): Either[LogMessage, BsonValue] =
    Right(doc.get[BsonValue](uniqueKey).getOrElse(BsonString(UUID.randomUUID.toString)))

  /** Updates the document with an _id, else adds the body as a new document. */
  def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    val doc = Document(json.noSpaces)
    extractId(doc).flatMap(optId => extractKey(doc).map(key => (optId, key))) match {
      case Left(msg)              => Task.now(Left(msg))
      case Right((Some(id), key)) => update(user, id, key, doc).map(updatedJson(json))
      case Right((None, key))     => add(user, key, doc).map(_.flatMap(d => parse(d.toJson()).left.map(e => LogMessage.Error(e.message))))
    }
  }

  /** An update's answer as save gives it: the JSON once it is stored, else the error. */
  def updatedJson(json: Json)(msg: LogMessage): Either[LogMessage, Json] =
    if (msg == LogMessage.None) Right(json) else Left(msg)

  def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    val finalDoc = doc.updated("_id" -> BsonString(UUID.randomUUID.toString), uniqueKey -> key,
      "owner" -> BsonString(user.id), "lastModified" -> BsonDateTime(clock.now))
    (for {
      _ <- cltn.insertOneT(finalDoc)
      _ <- audit(user, "add", finalDoc)
    } yield Right(finalDoc)).onErrorHandle(ex => Left(ErrorExplanation("Add failed", ex)))
  }

  /** Sets the document's fields on the stored one with this id, if the user may use it. */
  def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    val fields = doc.toList.filterNot((k, _) => Set("_id", uniqueKey, "lastModified")(k)).map((k, v) => Updates.set(k, v))
    val updates = Updates.combine(fields ++ List(Updates.set(uniqueKey, key), Updates.set("lastModified", BsonDateTime(clock.now))): _*)
    (for {
      filter <- URFilter2.getAccessFilter(user)
      res    <- cltn.updateOneT(Filters.and(Filters.eq("_id", id), filter), updates)
      _      <- if (res.getMatchedCount > 0) audit(user, "update", doc.updated("_id", id)) else Task.unit
    } yield if (res.getMatchedCount > 0) LogMessage.None else LogMessage.Error(s"Update failed '${id.getValue} not found'"))
      .onErrorHandle(ex => ErrorExplanation("Update failed", ex))
  }

  private def audit(user: User, action: String, doc: Document): Task[Unit] =
    auditAppender.append(auditComponent, user.id, action, doc.get[BsonString]("_id").fold("")(_.getValue))
}

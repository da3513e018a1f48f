package ambience.codex

import java.util.UUID

import ambience.framework.ErrorExplanation
import ambience.module.UserDB.User
import com.elixirtech.arch.{LogMessage, LoggingHelper2}
import com.elixirtech.codex.{CodexCollection, CodexFilter}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Indexes

/** Documents in a codex collection, each with a UUID string as its _id and found by its uniqueKey. */
abstract class UUIDDocumentManager extends LoggingHelper2 {
  def cltnT: Task[CodexCollection]
  def uniqueKey: String

  protected def getEditFilter(user: User, uuid: BsonString): CodexFilter
  def get(user: User, uuid: String): Task[Option[Json]]
  def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]]
  def delete(user: User, uuid: String): Task[LogMessage]
  def undelete(user: User, uuid: String): Task[LogMessage]

  def newUUID(): BsonString = BsonString(UUID.randomUUID.toString)

  /** Looks up the collection and indexes it on the unique key, once: every call answers the same run. */
  def init(): Task[Unit] = initT

  private lazy val initT: Task[Unit] = (for {
      cltn <- cltnT
      _ <- Task.fromReactivePublisher(cltn.collection.createIndex(Indexes.ascending(uniqueKey)))
    } yield ()).memoize

  /** Replaces the document the user may edit with this one, keeping its _id. */
  def update(user: User, uuid: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    val ret = for {
      _ <- logInfo(s"updating $key")
      cltn <- cltnT
      _ <- cltn.replaceOneT(getEditFilter(user, uuid), doc.updated("_id", uuid))
    } yield LogMessage.None: LogMessage

    ret.onErrorHandle(ErrorExplanation("Update failed", _))
  }
}

object UUIDDocumentManager {
  def withId(uuid: BsonString): CodexFilter = CodexFilter.Eq("_id", uuid)
}

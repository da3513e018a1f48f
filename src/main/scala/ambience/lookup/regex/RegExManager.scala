/*
 * Keeps named regular expressions as documents in the "Lookup-RegExs" codex collection and offers
 * list, lookup, add, update and delete operations as Monix Tasks. Each operation reaches the
 * collection through one memoized Task, so the lookup runs once and its result is shared. Incoming
 * documents are cut down to a fixed key set before writing, and writes stamp a lastModified time.
 * Reads return either the stored JSON or a name/value pair, and add and delete turn failures into
 * error explanations instead of failed Tasks.
 */
package ambience.lookup.regex

import ambience.codex.UUIDDocumentManager
import ambience.codex.UUIDDocumentManager.withId
import ambience.framework.ErrorExplanation
import ambience.module.UserDB.User
import com.elixirtech.arch.{Elixir, LogMessage, LoggingHelper2}
import com.elixirtech.codex.{CodexCollection, CodexDB, CodexFilter}
import com.elixirtech.codex.CodexFilter.Eq
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonDateTime, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

object RegExManager {
  /**
   * Yields Some only when both name and value can be read as strings, e.g. a document with name
   * "zip" and value "\d{5}" gives ("zip", "\d{5}"); otherwise None.
   */
  def buildRegEx(doc: Document): Option[(String, String)] = {
    doc.get[BsonString]("name") map { _.getValue } flatMap { name =>
      doc.get[BsonString]("value") map { _.getValue } map { value =>
        name -> value
      }
    }
  }

  /**
   * Keys kept by retainValid; anything else sent by a caller, including lastModified, is dropped
   * and lastModified is then set by the write itself.
   */
  val ValidKeys = Set("_id", "name", "value", "test1", "test2", "test3")
}

import RegExManager._

class RegExManager extends UUIDDocumentManager with LoggingHelper2 {

  // Runs at construction; the scheduler it uses is a lazy val, so it is ready even though it is
  // declared below.
  init().runToFuture(scheduler)

  implicit lazy val scheduler: Scheduler = Scheduler.global

  lazy val cltnT = (Elixir.get[CodexDB] getCodexCollection "Lookup-RegExs").memoize

  lazy val uniqueKey = "name"
  lazy val extension = ".regex.json"

  protected override def getEditFilter(user: User, uuid: BsonString): CodexFilter = withId(uuid)

  def listRegExs: Task[Json] = {
    for {
      collection <- cltnT
      regexList  <- collection.findO().toListL
    } yield {
      // Documents without a readable name or value are skipped, so the result holds only complete
      // entries keyed by name.
      val fields = regexList flatMap buildRegEx map { kv =>
                     kv._1 -> Json.fromString(kv._2)
                   }
      Json.fromFields(fields)
    }
  }

  /**
   * The user is ignored; any caller can read any entry by id.
   */
  override def get(user: User, uuid: String): Task[Option[Json]] = get(uuid)

  def get(uuid: String): Task[Option[Json]] = {
    for {
      cltn  <- cltnT
      reply <- cltn.findO(Eq("_id", BsonString(uuid))).firstOptionL map {
        case Some(doc) => parse(doc.toJson()).toOption
        case None => None
      }
    } yield reply
  }

  def getByName(name: String): Task[Option[(String, String)]] = {
    for {
      cltn  <- cltnT
      // Matches the first document with this exact name.
      reply <- cltn.findO(Eq("name", BsonString(name))).firstOptionL map {
        case Some(doc) => buildRegEx(doc)
        case None => None
      }
    } yield reply
  }

  override def add(user: User, key: BsonValue, doc: Document):
                                         Task[Either[LogMessage, Document]] = {
    val ret = for {
      _        <- logInfo(s"inserting ${key}")
      cltn     <- cltnT
      // A fresh UUID always replaces any supplied _id; the key argument is only logged.
      finalDoc <- Task { retainValid(doc).updated("_id" -> newUUID(),
                                                  "lastModified" -> BsonDateTime(System.currentTimeMillis)) }
      _        <- cltn insertOneT finalDoc
    } yield Right(finalDoc)

    // Any failure in logging, lookup or insert becomes a Left instead of a failed Task.
    ret onErrorHandle { ex => Left( ErrorExplanation("Add failed", ex) ) }
  }

  override def update(user: User, uuid: BsonString, key: BsonValue, doc: Document):
             Task[LogMessage] = {
    val document = retainValid(doc)
    // The timestamp is added after filtering, otherwise retainValid would strip it.
    super.update(user, uuid, key, document.updated("lastModified" -> BsonDateTime(System.currentTimeMillis)))
  }

  override def delete(user: User, uuid: String): Task[LogMessage] = {
    val ret = for {
      _    <- logInfo(s"deleting ${uuid}")
      cltn <- cltnT
      _    <- cltn deleteOneT getEditFilter(user, BsonString(uuid))
    } yield LogMessage.None

    ret onErrorHandle { ex => ErrorExplanation("Delete failed", ex) }
  }

  def deleteByName(user: User, name: String): Task[LogMessage] = {
    val ret = for {
      _    <- logInfo(s"deleting ${name}")
      cltn <- cltnT
      // Removes at most one document, even if several share the name.
      _    <- cltn deleteOneT Eq("name", BsonString(name))
    } yield LogMessage.None

    ret onErrorHandle { ex => ErrorExplanation("Delete failed", ex) }
  }

  override def undelete(user: User, uuid: String): Task[LogMessage] =
    // Always reports an error, since deletes remove documents outright.
    Task.now { LogMessage.Error("Undelete not supported") }

  def retainValid(doc: Document): Document =
    doc filterKeys { ValidKeys contains _ }
}

/*
 * Stores named constants in the "Lookup-Constants" codex collection, each document holding a name
 * and a JSON text that is parsed when read. The class resolves the collection once through a
 * memoized task, and every read, insert and delete first waits for it. Add and update strip an
 * incoming document down to the allowed keys and stamp lastModified. The companion holds the
 * allowed key set and the parser that turns a stored document into a name and JSON pair.
 */
package ambience.lookup.constant

import ambience.codex.UUIDDocumentManager
import ambience.framework.ErrorExplanation
import ambience.lookup.constant.ConstantManager._
import ambience.module.UserDB.User
import com.elixirtech.arch.{Elixir, LogMessage, LoggingHelper2}
import com.elixirtech.codex.CodexFilter.Eq
import com.elixirtech.codex.{CodexCollection, CodexDB, CodexFilter}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonDateTime, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

class ConstantManager extends UUIDDocumentManager with LoggingHelper2 {

  implicit lazy val scheduler: Scheduler = Scheduler.global

  // Construction does not wait for init; the program start waits for this same run.
  init().runToFuture

  /**
   * Memoize makes the collection lookup run once; every later task reuses that result.
   */
  lazy val cltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("Lookup-Constants").memoize

  lazy val uniqueKey: String = "name"
  lazy val extension: String = ".constant.json"

  override protected def getEditFilter(user: User, uuid: BsonString): CodexFilter = UUIDDocumentManager.withId(uuid)

  def listConstants: Task[Json] = for {
      cltn <- cltnT
      // Documents without a string name or jsonString, or whose JSON fails to parse, are left out
      // of the result.
      fields <- cltn.findO().toListL.map(_.flatMap(buildConstant))
    } yield Json.fromFields(fields)

  override def get(user: User, uuid: String): Task[Option[Json]] = get(uuid)

  def get(uuid: String): Task[Option[Json]] = for {
      cltn <- cltnT
      contents <- cltn.findO(Eq("_id", BsonString(uuid))).firstOptionL
    } yield for {
      doc <- contents
      // A stored document that circe cannot parse gives None, the same as a missing id.
      json <- io.circe.parser.parse(doc.toJson).toOption
    } yield json

  def getByName(name: String): Task[Option[(String, Json)]] = for {
      cltn <- cltnT
      contents <- cltn.findO(Eq("name", BsonString(name))).firstOptionL
    } yield contents.flatMap(buildConstant)

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    val ret = for {
      _ <- logInfo(s"inserting $key")
      cltn <- cltnT
      finalDoc <- Task {
        val document = retainValid(doc)
        // Any incoming _id is replaced by a fresh UUID, so the caller cannot choose the id; the
        // key argument is only logged.
        document.updated("_id" -> newUUID(), "lastModified" -> BsonDateTime(System.currentTimeMillis))
      }
      _ <- cltn.insertOneT(finalDoc)
    } yield Right(finalDoc): Either[LogMessage, Document]

    // A failure in any step becomes a Left rather than a failed task.
    ret.onErrorHandle(ex => Left(ErrorExplanation("Add failed", ex)))
  }

  override def update(user: User, uuid: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    val document = retainValid(doc)
    // lastModified is added after retainValid, because the filter would otherwise drop it.
    super.update(user, uuid, key, document.updated("lastModified" -> BsonDateTime(System.currentTimeMillis)))
  }

  override def delete(user: User, uuid: String): Task[LogMessage] = {
    val ret = for {
      _ <- logInfo(s"deleting $uuid")
      cltn <- cltnT
      _ <- cltn.deleteOneT(getEditFilter(user, BsonString(uuid)))
    } yield LogMessage.None: LogMessage

    ret.onErrorHandle(ErrorExplanation("Delete failed", _))
  }

  def deleteByName(user: User, name: String): Task[LogMessage] = {
    val ret = for {
      _ <- logInfo(s"deleting $name")
      cltn <- cltnT
      // Only the first document matching the name is removed.
      _ <- cltn.deleteOneT(Eq("name", BsonString(name)))
    } yield LogMessage.None: LogMessage

    ret.onErrorHandle(ErrorExplanation("Delete failed", _))
  }

  override def undelete(user: User, uuid: String): Task[LogMessage] =
    Task.now(LogMessage.Error("Undelete not supported"))

  /**
   * Example: a document with name, jsonString and note keeps only name and jsonString.
   */
  def retainValid(doc: Document): Document = doc.filterKeys(ValidKeys.contains)
}

object ConstantManager {
  val ValidKeys = Set("_id", "name", "jsonString")

  def buildConstant(doc: Document): Option[(String, Json)] = for {
      name <- doc.get[BsonString]("name").map(_.getValue)
      value <- doc.get[BsonString]("jsonString").map(_.getValue)
      // Example: jsonString "42" gives (name, 42), while "{bad" gives None.
      json <- io.circe.parser.parse(value).toOption
    } yield (name, json)
}

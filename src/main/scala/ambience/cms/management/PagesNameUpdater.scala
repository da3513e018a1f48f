/*
 * Renames pages and then carries the rename through the group start page and the HREFs in pages
 * and templates. Each step reports success as LogMessage.None, and toEither turns any other
 * message into a Left, so the chain stops at the first failure.
 */
package ambience.cms.management

import ambience.framework.ErrorExplanation
import ambience.module.UserDB.User
import cats.data.EitherT
import com.elixirtech.arch.LogMessage
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Updates._

trait PagesNameUpdater {
  this: PagesManager ⇒

  def updateNames(
      templatesManager: TemplatesManager,
      user:             User,
      oldName:          String,
      newName:          String
  ): Task[Either[LogMessage, Unit]] =
    (
      for {
        // Steps that already ran are not undone when a later step fails.
        _ ← toEither(updatePagesByName(user, oldName, newName))
        _ ← toEither(groupsManager.updateStartPage(user, oldName, newName))
        _ ← toEither(HREFUpdater.updatePagesHREF(this, user, oldName, newName))
        _ ← toEither(HREFUpdater.updatePagesHREF(templatesManager, user, oldName, newName))
      } yield ()
    ).value

  def updatePagesByName(user: User, oldName: String, newName: String): Task[LogMessage] = {
    val filter = Filters.eq("name", BsonString(oldName))
    val updates = combine(
      set("name", newName),
      set("lastModified", BsonDateTime(System.currentTimeMillis))
    )
    val ret =
      for {
        _ ← Task { log.info(s"updating pages oldName=$oldName to newName=$newName") }
        _ ← cltn.updateManyT(filter, updates)
      } yield LogMessage.None

    // A failed log or update becomes an ErrorExplanation message rather than a failed Task, so
    // toEither reports it as a Left.
    ret onErrorHandle (ErrorExplanation(s"updating pages oldName=$oldName to newName=$newName", _))
  }

  // LogMessage.None means success; any other message is treated as an error
  def toEither(msg: Task[LogMessage]): EitherT[Task, LogMessage, Unit] =
    EitherT(
      msg map {
        case LogMessage.None ⇒ Right(())
        case l               ⇒ Left(l)
      }
    )
}

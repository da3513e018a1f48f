/*
 * Renames a template everywhere: first every template version of that name, then the pages that
 * name it. It answers Right only when both steps succeed.
 */
package ambience.cms.management

import ambience.framework.ErrorExplanation
import ambience.module.UserDB.User
import com.elixirtech.arch.LogMessage
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Updates._

trait TemplatesNameUpdater {
  // The self-type supplies cltn and clock from TemplatesManager.
  this: TemplatesManager =>

  /** Renames every version of the template, then the template named on its pages. */
  def updateTemplates(pagesManager: PagesManager)(user: User)(oldName: String, newName: String): Task[Either[LogMessage, Unit]] = {
    val renamed: Task[LogMessage] =
      // updateMany is used because every version shares the name.
      cltn.updateManyT(Filters.eq("name", BsonString(oldName)), combine(set("name", newName), set("lastModified", BsonDateTime(clock.now))))
        .map(_ => LogMessage.None: LogMessage)
        .onErrorHandle(ErrorExplanation(s"updating templates oldName=$oldName to newName=$newName", _))
    for {
      res   <- renamed
      // Pages are touched only after the templates were renamed; otherwise that first error is
      // passed on as the result.
      pages <- if (res == LogMessage.None) pagesManager.updatePagesTemplate(user, oldName, newName) else Task.now(res)
    } yield if (pages == LogMessage.None) Right(()) else Left(pages)
  }
}

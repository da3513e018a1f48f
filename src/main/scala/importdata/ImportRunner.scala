/*
 * Runs item imports as Monix tasks. Each item may first be prepared for rollback, then its
 * temp-collection data is stored into the target collection through a per-document transform, and
 * a dataset may be created. Any failure along the way is audited and reverted, so it yields an
 * ImportFailure rather than a failed task.
 */
package importdata

import ambience.SystemScheduler.global
import ambience.api.Datasets.Name
import ambience.ie.db.ImportDB
import ambience.importdata.ImportModel._
import ambience.module.UserDB.User
import com.elixirtech.arch.Elixir.get
import com.elixirtech.arch.LoggingHelper2
import com.mongodb.MongoBulkWriteException
import importdata.RevertRunner._
import importdata.Util._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object ImportRunner extends LoggingHelper2 {

  implicit val scheduler: monix.execution.Scheduler = global

  lazy val importDB       = get[ImportDB]

  def run(user: User, req: ItemImportRequest): Task[List[Result]] = {
    log.info(s"ImportRunner [Import] called with ${req.settings.size} import settings.")
    val tasks = req.settings.map{ s =>
      run(user, s)
    }
    // Task.sequence runs the item tasks one at a time in list order and keeps results in that
    // order; empty settings give an empty list.
    Task.sequence(tasks)
  }

  def run(user: User, importSettings: ItemImportSettings): Task[Result] = {
    log.info(s"ImportRunner called for file ${importSettings.fileInfo.fileName} with action: ${importSettings.action}")
    for {
      // preProcess must finish first, because overwrite clears the target collection that the
      // store then fills.
      _   <- preProcess(user, importSettings)
      res <- runStoreData(user, importSettings)
    } yield res
  }

  def preProcess(user: User, importSettings: ItemImportSettings): Task[Unit] = {
    importSettings.action match {
      // Only the exact string "overwrite" saves a revert copy; any other action skips it.
      case "overwrite" => setupRevert(user, importSettings)
      case _           => Task.now(())
    }
  }

  // Copies the current collection into the revert collection, then clears the collection
  def setupRevert(user: User, is: ItemImportSettings): Task[Unit] = {
    val revertCol = getRevertCollectionName(is)
      for {
      // The revert collection is dropped and refilled before the source is cleared, so clearing
      // never precedes the copy.
      _ <- importDB.deleteTempCollection(revertCol)
      countOpt <- importDB.storeCollectionToTempData(is.database, is.collection, revertCol, user).headOptionL
      _ = log.info(s"${countOpt.getOrElse(0L)} docs written to revert collection $revertCol.")
      _ <- importDB.clearData(is.database, is.collection)
    } yield ()
  }

  def runStoreData(user: User, is: ItemImportSettings): Task[Result] = {
    val fn = buildTransformFn(user, is)
    // lastL takes the last value the store stream emits as the count; an empty stream fails and is
    // recovered below.
    importDB.storeTempDataToCollection(is.database, is.collection, is.tempCollection, user, fn).lastL.flatMap{ count =>
      createDataset(user, is).flatMap {
        // A Left from dataset creation is handled like a failed import.
        case Left(msg) => handleRevert(user, msg, is)
        case Right(_)  =>
          log.info(s"ImportRunner imported $count documents")
          AuditHelper.success(user, is, count, revert = false)
          Task(ImportSuccess(is, count))
      }
    }.onErrorRecoverWith {
      // Bulk-write errors are matched first to get a message from buildItemDuplicateIdErrorMsg;
      // Throwables that aren't Exceptions aren't recovered.
      case e: MongoBulkWriteException => handleRevert(user, buildItemDuplicateIdErrorMsg(is, e), is)
      case e: Exception               => handleRevert(user, e.getMessage, is)
    }
  }

  def handleRevert(user: User, msg: String, is: ItemImportSettings): Task[Result] = {
    val res = ImportFailure(is, msg)
    AuditHelper.fail(user, is, res.msg)
    // The result returns only after the revert completes, so a failing revert fails the task.
    for (_ <- RevertRunner.revert(user, is, isUserRevert = false)) yield res
  }

  def buildTransformFn(user: User, is: ItemImportSettings): Document => Document = {
    doc =>
      // A fresh DocumentTransformer is built for every document.
      val tr = new DocumentTransformer(user, is)
      tr.transform(doc)
  }

  def createDataset(user: User, is: ItemImportSettings): Task[Either[String, Unit]] =
    is.dataset match {
      case Some(name) => DatasetHelper.create(user, Name(name), is)
      case None       => Task.now(Right(()))
    }

}

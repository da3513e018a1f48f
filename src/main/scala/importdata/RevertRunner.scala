package importdata

import ambience.ie.db.ImportDB
import ambience.importdata.ImportModel.ItemImportSettings
import ambience.module.UserDB.User
import com.elixirtech.arch.Elixir.get
import com.elixirtech.arch.LoggingHelper2
import monix.eval.Task

object RevertRunner extends LoggingHelper2 {

  lazy val importDB = get[ImportDB]

  /** Where an overwrite keeps the target's documents from before the import. */
  def getRevertCollectionName(is: ItemImportSettings): String = s"${is.tempCollection}-revert"

  /** Gives the target back what it held before the import: the saved copy for an overwrite, else less what the import stored. */
  def revert(user: User, is: ItemImportSettings, isUserRevert: Boolean): Task[Unit] = {
    log.info(s"Reverting import ${is.importId} into ${is.database}.${is.collection}${if (isUserRevert) " for the user" else ""}")
    is.action match {
      case "overwrite" =>
        for {
          _ <- importDB.clearData(is.database, is.collection)
          n <- importDB.storeTempDataToCollection(is.database, is.collection, getRevertCollectionName(is), user, identity).lastL
        } yield log.info(s"$n docs restored from ${getRevertCollectionName(is)}")
      case _ => importDB.deleteInsertedData(is.database, is.collection, is.tempCollection)
    }
  }
}

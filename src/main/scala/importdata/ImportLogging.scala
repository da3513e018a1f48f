/*
 * Writes warning-level log lines when imported records share duplicate _id values: one overload
 * labels them with an upload context's file name, the other with an import item's id and name.
 */
package importdata

import ambience.importdata.ImportModel.ItemImportSettings
import com.elixirtech.arch.LoggingHelper2

object ImportLogging extends LoggingHelper2 {

  def duplicatesFound(cxt: StoreDataHandler.Context, ids: List[String]): Unit = {
    log.warn(s"Upload failed for file: ${cxt.fileName}")
    log.warn("Records with Duplicate _id found")
    log.warn("Logging duplicate _id list")
    // All ids are joined with commas on one line, and an empty list logs an empty line.
    log.warn(ids.mkString(","))
  }

  def duplicatesFound(importSettings: ItemImportSettings, ids: List[String]): Unit = {
    log.warn(s"Import failed for import item: ${importSettings.importId}")
    log.warn(s"Name:${importSettings.name}")
    log.warn("Records with Duplicate _id found")
    log.warn("Logging duplicate _id list")
    log.warn(ids.mkString(","))
  }

}

/*
 * Pairs a user's upload with its detected import type, and converts the pair implicitly into the
 * FileInfo that analysis results carry.
 */
package ambience.ie

import scala.language.implicitConversions

import ambience.importdata.ImportModel.FileInfo
import ambience.module.UserDB.User
import com.elixirtech.gravity.Gravity.FileUploadItem
import importdata.ImportTypeDetector.ImportType

object ImportModule {

  /** A user's uploaded file and the type detected for it. */
  final case class FileImport(user: User, file: FileUploadItem, importType: ImportType)

  object FileImport {
    /**
     * The import type is stored as its toString.
     */
    implicit def toFileInfo(fi: FileImport): FileInfo = FileInfo(fi.file.filename, fi.importType.toString)
  }
}

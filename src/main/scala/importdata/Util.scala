package importdata

import java.io.File

import scala.jdk.CollectionConverters._

import ambience.importdata.ImportModel.ItemImportSettings
import com.mongodb.MongoBulkWriteException
import org.apache.poi.openxml4j.opc.{OPCPackage, PackageAccess}
import org.apache.poi.poifs.filesystem.FileMagic
import org.apache.poi.ss.usermodel.{Workbook, WorkbookFactory}
import org.apache.poi.xssf.usermodel.XSSFWorkbook

object Util {

  /** An xlsx; an encrypted one (an OLE2 file) is decrypted with the password when one is given. */
  def openXLSXWorkbook(file: File, optPassword: Option[String]): Workbook = optPassword match {
    case Some(pw) if FileMagic.valueOf(file) == FileMagic.OLE2 => WorkbookFactory.create(file, pw, true)
    case _                                                     => new XSSFWorkbook(OPCPackage.open(file, PackageAccess.READ))
  }

  /** Each worksheet of an upload is stored in its own collection. */
  def fixXLSXCollectionName(idx: Int, colName: String): String = s"$colName-s$idx"

  private val DupKey = """dup key: \{ ?_id: (.*?) ?\}""".r.unanchored

  /** The _ids the write errors name as duplicates. */
  def duplicateIds(e: MongoBulkWriteException): List[String] =
    e.getWriteErrors.asScala.toList.map(_.getMessage).collect { case DupKey(id) => id }

  /** The message of an import item that met duplicate _ids, which are logged too. */
  def buildItemDuplicateIdErrorMsg(is: ItemImportSettings, e: MongoBulkWriteException): String = {
    val ids = duplicateIds(e)
    ImportLogging.duplicatesFound(is, ids)
    s"Duplicate _id found importing ${is.name}: ${ids.mkString(", ")}"
  }
}

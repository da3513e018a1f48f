/*
 * Reads every worksheet of an uploaded xlsx, decrypted with the password when one is given, into
 * its own collection named by Util.fixXLSXCollectionName. Header cells are matched to data cells
 * by column index, and value turns each cell into a typed BSON value or drops it.
 */
package importdata.store

import scala.jdk.CollectionConverters._

import importdata.{StoreDataHandler, Util}
import importdata.StoreDataHandler.Context
import monix.eval.Task
import org.apache.poi.ss.usermodel.{Cell, CellType, DateUtil}
import org.bson.{BsonBoolean, BsonDateTime, BsonDouble, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

/** An xlsx upload: each worksheet into its own collection, its first row naming the fields. */
object XLSXStore {
  def run(cxt: Context): Task[Either[String, Long]] =
    StoreDataHandler.store(cxt) { file =>
      val wb = Util.openXLSXWorkbook(file, cxt.optPassword)
      try (0 until wb.getNumberOfSheets).map { idx =>
        val rows   = wb.getSheetAt(idx).asScala.toList
        // Maps column index to header text, so a data cell in a column with no header cell is left
        // out; with headers in A and C, data in B is dropped.
        val header = rows.headOption.toList.flatMap(_.asScala.map(c => c.getColumnIndex -> c.toString)).toMap
        val docs   = rows.drop(1).map(r => Document(r.asScala.toList.flatMap(c => header.get(c.getColumnIndex).zip(value(c, c.getCellType)))))
        // Rows with no usable cell give empty documents, which are not stored.
        Util.fixXLSXCollectionName(idx, cxt.colName) -> docs.filter(_.nonEmpty)
      } finally wb.close()
    }

  private def value(c: Cell, tpe: CellType): Option[BsonValue] = tpe match {
    case CellType.NUMERIC if DateUtil.isCellDateFormatted(c) => Some(BsonDateTime(c.getDateCellValue.getTime))
    case CellType.NUMERIC                                    => Some(BsonDouble(c.getNumericCellValue))
    case CellType.BOOLEAN                                    => Some(BsonBoolean(c.getBooleanCellValue))
    case CellType.STRING                                     => Some(BsonString(c.getStringCellValue))
    // A formula cell is read by its cached result type, so the last computed value is stored, not
    // the formula.
    case CellType.FORMULA                                    => value(c, c.getCachedFormulaResultType)
    case _                                                   => None
  }
}

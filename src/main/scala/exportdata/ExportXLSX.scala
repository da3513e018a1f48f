/*
 * Builds a streaming XLSX workbook with one row per aggregate document and one cell per listed
 * column, then writes it to a temporary file. The workbook, current sheet and nextRow counter are
 * state shared across add, createRow and createSheet. Each sheet starts with a header row. When a
 * sheet reaches its row limit, the next row goes on a new numbered sheet. The workbook is disposed
 * after it is written or when an error occurs.
 */
package exportdata

import java.io._

import ambience.exportdata.ExportInfo
import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.coredata.Data.Schema
import exportdata.ExportHandler.ExportFileInfo
import com.elixirtech.mongodb.BsonUtils.timestampAsString
import monix.eval.Task
import org.apache.poi.xssf.streaming._
import org.bson.{BsonArray, BsonBinary, BsonBoolean, BsonDateTime, BsonDecimal128, BsonDocument, BsonDouble, BsonInt32, BsonInt64, BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonNull

class ExportXLSX(uuid: String, sheetName: String, schema: Schema, cols: List[String])
    extends ExportBuilder
    with LoggingHelper2 {

  // highest row index on a sheet before a new sheet is started
  val ROW_LIMIT = 1048575

  private val colArray    = cols.toArray
  private val colCount    = colArray.length
  private val isNested    = colArray.map(_.contains("."))
  /**
   * SXSSF keeps only 100 rows in memory and flushes older rows to temp files, which are compressed
   * to save disk space.
   */
  private val workbook    = new SXSSFWorkbook(100)
  workbook.setCompressTempFiles(true)
  private var nextRow     = 0
  /**
   * This must come after nextRow is initialized: createSheet writes the header and advances
   * nextRow to 1, and a later initializer would reset it to 0.
   */
  private var sheet       = createSheet()
  val ext: String         = "xlsx"

  def run(info: ExportInfo): Task[Either[String, ExportFileInfo]] = {

    val path = createTempFile(ext)
    log.info(s"[$uuid] Exporting xlsx to temp file: $path")
    val result =
      // add runs as a side effect for each document; completedL discards the elements and only
      // waits for the stream to end.
      exportDB.getAggregate(info)
        .map(add)
        .completedL
    result
      .map { _ =>
        log.infoElapsedTime(s"[$uuid] Writing to disk $path", {
          val fos = new BufferedOutputStream(new FileOutputStream(path.toFile))
          try {
            workbook.write(fos)
            fos.flush()
          } finally fos.close()
        })
        workbook.dispose()
        log.info(s"[$uuid] Writing to disk $path finished")
        Right(buildFileInfo(info.exportId, path))
      }.onErrorRecover {
      // The returned message is generic, so the cause appears only in the log.
      case x: Throwable =>
        log.error(s"[$uuid] Error in run: $x", x)
        workbook.dispose()
        Left("Error in ExportXLSX.run")
    }
  }

  def add(doc: Document): Unit = {
    val row = createRow()
    for (i <- 0 until colCount) {
      val item = getDocValue(isNested(i), colArray(i), doc)
        .getOrElse(BsonNull())
      setCellValue(row.createCell(i), item)
    }
  }

  private def createRow() = {
    // Once index 1048575 has been used, nextRow is 1048576, so a new sheet starts. It is reset to
    // 0 first because the new header takes row 0 and moves nextRow to 1.
    if (nextRow > ROW_LIMIT) {
      nextRow = 0
      sheet = createSheet()
    }
    val row = sheet.createRow(nextRow)
    nextRow += 1
    row
  }

  def createSheet(): SXSSFSheet = {
    val sn      = sheetName.replace(":", " ")
    val sheetNo = workbook.getNumberOfSheets
    // The count is taken before creation, so sheets are named "Name", "Name 1", "Name 2" and so
    // on.
    val postfix = if (sheetNo == 0) "" else " " + sheetNo
    val name    = sn + postfix
    log.info(s"[$uuid] creating sheet $name")
    val sheet = workbook.createSheet(name)
    sheet.setDefaultColumnWidth(12)
    setSheetHeader(sheet)
    sheet
  }

  def setSheetHeader(sheet: SXSSFSheet): Unit = {
    val header = sheet.createRow(0)
    nextRow += 1
    cols.zipWithIndex.foreach {
      case (f, i) => header.createCell(i).setCellValue(f)
    }
  }

  /**
   * Numbers become double cells and dates become strings. Composite values are summarized, for
   * example a three-element array shows as "Array[3]".
   */
  def setCellValue(cell: SXSSFCell, bv: BsonValue): Unit = bv match {
    case v: BsonString        => cell.setCellValue(v.getValue)
    case v: BsonDocument      => cell.setCellValue(s"Object{${v.values().size()} fields}")
    case v: BsonDouble        => cell.setCellValue(v.getValue)
    case v: BsonInt32         => cell.setCellValue(v.getValue.toDouble)
    case v: BsonInt64         => cell.setCellValue(v.getValue.toDouble)
    case v: BsonDateTime      => cell.setCellValue(timestampAsString(v.getValue) )
    case v: BsonBoolean       => cell.setCellValue(v.getValue)
    case v: BsonDecimal128    => cell.setCellValue(v.getValue.bigDecimalValue().doubleValue())
    case v: BsonObjectId      => cell.setCellValue(v.getValue.toHexString)
    case v: BsonArray         => cell.setCellValue(s"Array[${v.getValues.size()}]")
    case v: BsonBinary        => cell.setCellValue(s"[${v.getData.length} bytes]")
    case v: BsonNull          => cell.setCellValue(null: String)
    case _                    => cell.setCellValue(null: String)

  }

}

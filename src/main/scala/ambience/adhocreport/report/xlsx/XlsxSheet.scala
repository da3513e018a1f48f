/*
 * Wraps a POI sheet for the XLSX export, fetching or creating rows on demand, merging cell ranges
 * and sizing columns.
 */
package ambience.adhocreport.report.xlsx

import scala.jdk.CollectionConverters._

import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFSheet

class XlsxSheet(val currentSheet: XSSFSheet) {

  def getRow(rowIdx: Int): XlsxRow =
    // getOrElse takes its argument by name, so createRow runs only when that index has no row, and
    // an existing row keeps its cells.
    XlsxRow(Option(currentSheet.getRow(rowIdx)).getOrElse(currentSheet.createRow(rowIdx)))

  def mergeCells(firstRow: Int, lastRow: Int, firstCol: Int, lastCol: Int): Unit =
    currentSheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol))

  /** Fits every used column's width to its contents. */
  def autoSize(): Unit = {
    // getLastCellNum is one past a row's last cell, or -1 for an empty row. A sheet without rows
    // gives 0 and sizes nothing.
    val colCount = currentSheet.rowIterator.asScala.map(_.getLastCellNum.toInt).maxOption.getOrElse(0)
    (0 until colCount).foreach(currentSheet.autoSizeColumn)
  }
}

/*
 * Wraps a POI sheet row so callers create cells by column index.
 */
package ambience.adhocreport.report.xlsx

import org.apache.poi.xssf.usermodel.{XSSFCell, XSSFRow}

final case class XlsxRow(row: XSSFRow) {
  def addCell(cellIdx: Int): XSSFCell = row.createCell(cellIdx)
}

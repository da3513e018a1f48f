/*
 * Writes an extracted report table into an XLSX workbook as soon as the builder is constructed.
 * The extractor's rows are cut into chunks, and each chunk becomes a new sheet. Each row gets its
 * row styles first, then one styled cell for each cell content. A sheet's cell results are
 * gathered and passed to handleCellSize after the sheet has been auto-sized.
 */
package ambience.adhocreport.report.xlsx.builder.block

import ambience.adhocreport.report.xlsx.XlsxBuilder.XlsxContext
import ambience.adhocreport.report.xlsx.builder.BaseBuilder.{CellResult, RowContext}
import ambience.adhocreport.report.xlsx.builder.{BaseBuilder, util}
import ambience.adhocreport.report.xlsx.{RowExtract, XlsxBuilder}
import org.apache.poi.xssf.usermodel.XSSFCell

class BlockBuilder(val xlsxCxt: XlsxContext, val xBuilder: XlsxBuilder) extends BaseBuilder {
  override protected lazy val Extractor: BlockExtractor = new BlockExtractor(xlsxCxt)

  // Rows are split into chunks of RowPerSheetLimit, one sheet per chunk
  private val RowGroupedIdx = Extractor.sheetTable.rows.grouped(RowPerSheetLimit).zipWithIndex
  // This runs in the constructor. If RowPerSheetLimit were 1000, 2500 rows would give Sheet 1 to
  // Sheet 3, the last holding 500, and row indexes restart at 0 on each sheet.
  RowGroupedIdx foreach { case (rows, sheetIdx) => buildSheet(rows, sheetIdx) }

  protected def buildSheet(rows: List[RowExtract.BaseRow], sheetIdx: Int): Unit = {
    val sheet             = xBuilder.newSheet(s"Sheet ${sheetIdx + 1}")
    val cellCompletions   =
      rows.zipWithIndex.flatMap { case (row, rowIdx) =>
        buildRow(RowContext(sheet, row, rowIdx))
      }
    sheet.autoSize()
    handleCellSize(cellCompletions, sheet.currentSheet)
  }

  protected def buildRow(cxt: RowContext): List[CellResult] = {
    val xStyle = getXlsxStyleBuilder(cxt.row, xlsxCxt.exportCxt)
    setRowStyles(cxt.rowX, xStyle.RowStyleMap)
    fillCells(cxt, xStyle)
  }

  protected def fillCells(cxt: RowContext, xStyle: util.XlsxStyleBuilder): List[CellResult] =
    cxt.row.cellContents.zipWithIndex.map { case (cellContent, cellIdx) =>
      val cellX: XSSFCell = cxt.rowX.addCell(cellIdx)
      xStyle.setCellStyle(cellX, cellIdx)
      setCellContent(cxt, cellContent, cellX, cellIdx)
    }
}

object BlockBuilder {
  def apply(xlsxCxt: XlsxContext, xBuilder: XlsxBuilder): BlockBuilder = new BlockBuilder(xlsxCxt, xBuilder)
}

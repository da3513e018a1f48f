/*
 * Builds the workbook as soon as the class is constructed: the extractor's rows are cut into
 * chunks of RowPerSheetLimit, and each chunk becomes its own sheet. For every row it applies the
 * row styles, writes each cell with its own cell style, then merges any spanned cells. When a
 * sheet's rows are done, the sheet is auto-sized and all the cell results are handed to
 * handleCellSize.
 */
package ambience.adhocreport.report.xlsx.builder.alignleft

import ambience.adhocreport.report.xlsx.builder.BaseBuilder._
import ambience.adhocreport.report.xlsx.builder.util.XlsxStyleBuilder
import ambience.adhocreport.report.xlsx.builder.BaseBuilder
import ambience.adhocreport.report.xlsx.RowExtract._
import ambience.adhocreport.report.xlsx.XlsxBuilder._
import ambience.adhocreport.report.xlsx.XlsxBuilder

/** This layout produces Excel file where all cells are aligned on the left.
  */
class AlignLeftBuilder(
  val xlsxCxt: XlsxContext, val xBuilder: XlsxBuilder)
    extends BaseBuilder {

  protected lazy val Extractor: AlignLeftExtractor = new AlignLeftExtractor(xlsxCxt)

  /**
   * With 2.5 chunks' worth of rows this gives three groups with indices 0, 1 and 2; only the last
   * group can be short.
   */
  private val RowGroupedIdx = Extractor.sheetTable.rows
    .grouped(RowPerSheetLimit)
    .zipWithIndex

  // Runs in the constructor, so creating an instance writes every sheet into xBuilder.
  for ((rows, sheetIdx) <- RowGroupedIdx) buildSheet(rows, sheetIdx)

  protected def buildSheet(rows: List[BaseRow], sheetIdx: Int): Unit = {
    // sheetIdx is zero-based, so the first sheet is named "Sheet 1".
    val sheet = xBuilder.newSheet(s"Sheet ${sheetIdx + 1}")
    val cellCompletions = for ((row, rowIdx) <- rows.zipWithIndex)
      yield buildRow(RowContext(sheet, row, rowIdx))

    sheet.autoSize()
    // Auto-sizing runs before handleCellSize gets the flattened results of every row on this
    // sheet.
    handleCellSize(cellCompletions.flatten, sheet.currentSheet)

  }

  protected def buildRow(cxt: RowContext): List[CellResult] = {
    val xStyle = getXlsxStyleBuilder(cxt.row, xlsxCxt.exportCxt)
    setRowStyles(cxt.rowX, xStyle.RowStyleMap)

    val cellsResult = fillCells(cxt, xStyle)
    // Merging runs after the cells are filled.
    handleMergeCells(cxt)
    cellsResult
  }

  private def handleMergeCells(cxt: RowContext) = {
    import cxt._
    for {
      // span is colspan minus one, so a colspan of 3 merges columns 0 to 2 of this row; the merge
      // always starts at column 0.
      cellContent <- row.cellContents.collect { case c: CellContentSpan => c }
    } sheetX.mergeCells(rowIdx, rowIdx, 0, cellContent.span)
  }

  protected def fillCells(cxt: RowContext, xStyle: XlsxStyleBuilder) =
    for ((cellContent, cellIdx) <- cxt.row.cellContents.zipWithIndex) yield {
      val cellX = cxt.rowX.addCell(cellIdx)
      // Report rows omit the group columns, so their cells take the properties shifted by the group count.
      xStyle.setCellStyle(cellX, cellIdx, if (cxt.row.properties.className.contains("report-row")) xlsxCxt.exportCxt.groups.length else 0)
      setCellContent(cxt, cellContent, cellX, cellIdx)
    }

}

object AlignLeftBuilder {
  def apply(xlsxCxt: XlsxContext, xBuilder: XlsxBuilder) =
    new AlignLeftBuilder(xlsxCxt, xBuilder)
}

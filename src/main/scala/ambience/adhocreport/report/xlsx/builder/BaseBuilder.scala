/*
 * Supplies the shared steps for subclasses that turn extracted report rows into XLSX sheets.
 * setCellContent writes text into a cell at once but returns image data as a CellWithImage tagged
 * with its row and column. handleCellSize then places those images through the shared workbook.
 * Row height comes from the row's style map.
 */
package ambience.adhocreport.report.xlsx.builder

import ambience.adhocreport.Style
import ambience.adhocreport.`export`.ExportXlsx
import ambience.adhocreport.report.xlsx.RowExtract.{BaseCellContent, BaseRow, CellContent, CellContentImage, CellContentSpan}
import ambience.adhocreport.report.xlsx.XlsxBuilder.XlsxContext
import ambience.adhocreport.report.xlsx.{XlsxBuilder, XlsxRow, XlsxSheet}
import ambience.adhocreport.report.xlsx.builder.BaseBuilder.{CellFinish, CellPosition, CellResult, CellWithImage, RowContext}
import ambience.adhocreport.report.xlsx.builder.util.{XlsxColorUtil, XlsxImageUtil, XlsxStyleBuilder}
import ambience.module.ProjectConfig
import com.elixirtech.arch.Elixir
import org.apache.poi.xssf.usermodel.{XSSFCell, XSSFSheet}

object BaseBuilder {
  /**
   * rowX looks the row up in sheetX by rowIdx on every call rather than holding it.
   */
  final case class RowContext(sheetX: XlsxSheet, row: BaseRow, rowIdx: Int) {
    def rowX: XlsxRow = sheetX.getRow(rowIdx)
  }

  final case class CellPosition(row: Int, col: Int)

  sealed trait CellResult

  object CellFinish                                           extends CellResult
  final case class CellWithImage(imageData: String, cellPos: CellPosition) extends CellResult
}
abstract class BaseBuilder {

  /**
   * Read from the project configuration once, when each builder is constructed.
   */
  protected val RowPerSheetLimit: Int = Elixir.get[ProjectConfig].pc.getInt("adhoc-report.limit.xlsxRowLimit")

  protected def Extractor: BaseExtractor
  def xlsxCxt: XlsxContext
  def xBuilder: XlsxBuilder

  protected def buildSheet(rows: List[BaseRow], sheetIdx: Int): Unit
  protected def buildRow(cxt: RowContext): List[CellResult]

  protected def fillCells(cxt: RowContext, xStyle: XlsxStyleBuilder): List[CellResult]

  protected def setRowStyles(rowX: XlsxRow, RowStyleMap: Map[String, String]): Unit = {
    // Letters are stripped before parsing; if the height is absent or still not a number, the row
    // keeps its current height.
    val heightOpt = RowStyleMap.get(Style.HEIGHT).flatMap(XlsxColorUtil.removeLetters(_).toDoubleOption)
    heightOpt.foreach(height => rowX.row.setHeightInPoints(height.toFloat))
  }

  protected def getXlsxStyleBuilder(row: BaseRow, cxt: ExportXlsx.Context): XlsxStyleBuilder = {
    val xStyleCxt = XlsxStyleBuilder.Context(row, cxt, Extractor.AllCellProperties)
    new XlsxStyleBuilder(xStyleCxt, xBuilder)
  }

  protected def setCellContent(cxt: RowContext, cellContent: BaseCellContent, cellX: XSSFCell, cellIdx: Int): CellResult =
    cellContent match {
      case CellContent(s) =>
        cellX.setCellValue(s)
        CellFinish

      case CellContentImage(imageData) =>
        // Nothing is written into the cell here; the position is kept so the image can be placed
        // later.
        CellWithImage(imageData, CellPosition(cxt.rowIdx, cellIdx))

      // TODO should check style?
      case CellContentSpan(s, _) =>
        cellX.setCellValue(s)
        CellFinish

      // Any other content kind leaves the cell empty but still counts as finished.
      case x =>
        println("#UNSUPPORTED cell content " + x)
        CellFinish
    }

  def handleCellSize(cellCompletions: List[CellResult], sheet: XSSFSheet): Unit = {
    // Place the images, grouped by column
    val cellsWithImage = cellCompletions.collect { case cres: CellWithImage => cres }
    // groupBy keeps each column's images in list order; the order in which columns are visited is
    // not fixed.
    val imagesCols     = cellsWithImage.groupBy(_.cellPos.col)

    imagesCols.foreach { case (_, cells) =>
      cells.foreach { cell =>
        val cxt = XlsxImageUtil.Context(cell, xlsxCxt.exportCxt, sheet, xBuilder.wb)
        XlsxImageUtil.setImageCell(cxt)
      }
    }
  }

}

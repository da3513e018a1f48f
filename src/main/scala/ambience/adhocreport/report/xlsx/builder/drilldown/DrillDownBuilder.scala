package ambience.adhocreport.report.xlsx.builder.drilldown

import ambience.adhocreport.report.xlsx.RowExtract._
import ambience.adhocreport.report.xlsx.XlsxBuilder.XlsxContext
import ambience.adhocreport.report.xlsx.builder.BaseBuilder._
import ambience.adhocreport.report.xlsx.builder.drilldown.DrillDownBuilder.GroupRows
import ambience.adhocreport.report.xlsx.builder.util.XlsxStyleBuilder
import ambience.adhocreport.report.xlsx.builder.BaseBuilder
import ambience.adhocreport.report.xlsx.XlsxBuilder
import ambience.adhocreport.report.xlsx.XlsxSheet
import org.apache.poi.common.usermodel.HyperlinkType
import org.apache.poi.xssf.usermodel.XSSFCell

/** Builds the report workbook with every drill-down table on its own sheets, linked by breadcrumbs. */
class DrillDownBuilder(
  val xlsxCxt: XlsxContext, val xBuilder: XlsxBuilder)
    extends BaseBuilder {

  /** @note lazy instantiation of extractor and consequently sheetTables
    */
  protected lazy val Extractor: DrillDownExtractor = new DrillDownExtractor(xlsxCxt)

  /** Rows of every sheet table, split into chunks of `RowPerSheetLimit` rows, one chunk per sheet */
  private val GroupedRows = Extractor.sheetTables
    .zipWithIndex
    .flatMap {
      case (sheet, groupIdx) =>
        sheet
          .rows
          .grouped(RowPerSheetLimit)
          .zipWithIndex
          .map({
            case (rows, sheetIdx) =>
              GroupRows(rows, groupIdx, sheetIdx, sheet.path)
          })
    }

  // This runs in the constructor, so every sheet is built on instantiation. GroupedRows must be
  // declared above this line, because setHyperlink reads it while the sheets are being built.
  // Links may point at sheets not yet created, since the address is only a string.
  GroupedRows.foreach(buildSheet)

  /** Build single sheet with `RowPerSheetLimit` */
  def buildSheet(groupRows: GroupRows): Unit = {
    val sheet = prepareSheet(groupRows)

    val cellCompletions =
      groupRows
        .rows
        .zipWithIndex
        .flatMap({
          case (row, rowIdx) =>
            val rowCxt = RowContext(sheet, row, rowIdx)
            // Rows must be either Row or BreadCrumbRow; any other BaseRow subtype throws a
            // MatchError.
            row match {
              case r: Row =>
                buildRow(rowCxt)
              case r: BreadCrumbRow =>
                buildBreadcrumbRow(rowCxt)
            }
        })

    sheet.autoSize()
    handleCellSize(cellCompletions, sheet.currentSheet)
  }

  override protected def buildRow(rowCxt: RowContext): List[CellResult] = {
    val xStyle = getXlsxStyleBuilder(rowCxt.row, xlsxCxt.exportCxt)
    setRowStyles(rowCxt.rowX, xStyle.RowStyleMap)
    fillCells(rowCxt, xStyle)
  }

  protected def fillCells(cxt: RowContext, xStyle: XlsxStyleBuilder): List[CellResult] =
    cxt.row.cellContents.zipWithIndex.map {
      case (cellContent, cellIdx) =>
        val cellX = cxt.rowX.addCell(cellIdx)
        xStyle.setCellStyle(cellX, cellIdx)
        setCellContent(cxt, cellContent, cellX, cellIdx)
    }

  private def buildBreadcrumbRow(rowCxt: RowContext): List[CellResult] = {
    val xStyle = getXlsxStyleBuilder(rowCxt.row, xlsxCxt.exportCxt)
    setRowStyles(rowCxt.rowX, xStyle.RowStyleMap)
    // Breadcrumb rows render only link cells, so any other content is dropped.
    rowCxt.row.cellContents.collect({
      case t: CellContentLink => t
    }).flatMap(fillCellsBreadcrumb(rowCxt, xStyle))
  }

  /** Writes each breadcrumb segment to its own cell, linked to the sheet of the path up to that segment */
  private def fillCellsBreadcrumb(rowCxt: RowContext, xStyle: XlsxStyleBuilder)(cell: CellContentLink): List[CellResult] =
    cell
      .splitContent
      .zipWithIndex
      .map({
        case (content, idx) =>
          val cellX = rowCxt.rowX.addCell(idx)
          cellX.setCellValue(content)
          xStyle.setCellStyle(cellX, idx)
          setHyperlink(cell, cellX, idx)
          CellFinish
      })

  /** @param path e.g. `pageAction,wombat` */
  private def buildBreadcrumbPath(path: String, groupIdx: Int, sheetIdx: Int): String = {
    // todo - more unique naming
    val pathInitial = path.split(",").flatMap(_.headOption).mkString("")
    // Example: path "pageAction,wombat" gives initials "pw". With groupIdx 0 and sheetIdx 0 the
    // name is "pw_1", and with groupIdx 2 and sheetIdx 1 it is "pw_2_2". Sheet names must be
    // unique, because POI's createSheet rejects a repeated name.
    val groupIdxStr = if (groupIdx == 0) "" else s"_$groupIdx"
    s"${pathInitial}_${sheetIdx + 1}$groupIdxStr"
  }

  override protected def setCellContent(cxt: RowContext, cellContent: BaseCellContent, cellX: XSSFCell, cellIdx: Int): CellResult =
    cellContent match {
      case CellContentLink(content, address) =>
        cellX.setCellValue(content)
        setHyperlink(cellX, address)
        CellFinish
      case content =>
        super.setCellContent(cxt, content, cellX, cellIdx)
    }

  private def setHyperlink(cell: CellContentLink, cellX: XSSFCell, idx: Int): Unit = {
    // This is the path prefix up to and including this segment. For segments "a", "b", "c" at idx
    // 1 it gives "a,b".
    val path = cell.splitContent.take(idx + 1).mkString(",")
    setHyperlink(cellX, path)
  }

  private def setHyperlink(cellX: XSSFCell, link: String): Unit =
    // find returns the first chunk with this path, so a link always targets the table's first
    // sheet (sheetIdx 0). If no table has this path, the cell gets no hyperlink.
    GroupedRows.find(_.path == link)
      .foreach(gp => {
        val hyperLink = xBuilder.wb
          .getCreationHelper.createHyperlink(HyperlinkType.DOCUMENT)

        val sheetName = buildBreadcrumbPath(gp.path, gp.groupIdx, gp.sheetIdx)
        // A1 makes the link open at the target sheet's top-left cell.
        hyperLink.setAddress(s"$sheetName!A1")
        cellX.setHyperlink(hyperLink)
      })

  /** Creates the sheet named after the group's breadcrumb path */
  private def prepareSheet(groupRows: GroupRows): XlsxSheet = {
    val sheetName = buildBreadcrumbPath(groupRows.path, groupRows.groupIdx, groupRows.sheetIdx)
    new XlsxSheet(xBuilder.wb.createSheet(sheetName))
  }

  protected def buildSheet(rows: List[BaseRow], sheetIdx: Int): Unit =
    ()
}

object DrillDownBuilder {
  /**
    * @param groupIdx index of the sheet table the rows come from
    * @param sheetIdx gets incremented for every `RowPerSheetLimit` rows of a sheet table
    *
    * @see [[ambience.adhocreport.report.xlsx.builder.BaseExtractor.SheetTable]]
    */
  final case class GroupRows(rows: List[BaseRow], groupIdx: Int, sheetIdx: Int, path: String)

  def apply(xlsxCxt: XlsxContext, xBuilder: XlsxBuilder) =
    new DrillDownBuilder(xlsxCxt, xBuilder)
}

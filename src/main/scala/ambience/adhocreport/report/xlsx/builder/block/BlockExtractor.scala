/*
 * Turns the report's virtual-DOM node into a SheetTable for the XLSX builders. Each visible child
 * element becomes a Row that carries its CSS class, that class's styles and one content per cell
 * element. Classes are hidden when their show flag in the export context is off; these cover group
 * headers and footers and the all-header and all-footer rows.
 */
package ambience.adhocreport.report.xlsx.builder.block

import ambience.adhocreport.Model.DimGroup
import ambience.adhocreport.Style
import ambience.adhocreport.report.xlsx.RowExtract
import ambience.adhocreport.report.xlsx.XlsxBuilder.XlsxContext
import ambience.adhocreport.report.xlsx.builder.BaseExtractor
import ambience.adhocreport.report.xlsx.builder.BaseExtractor.SheetTable
import com.elixirtech.vdom.{VElement, VNode}

class BlockExtractor(xContext: XlsxContext) extends BaseExtractor {
  override protected lazy val HiddenClasses = getHiddenRowClasses
  override protected lazy val ExportCxt     = xContext.exportCxt

  val AllCellProperties =
    ExportCxt.groups.map(extractGroupCellProp) ++
      ExportCxt.fields.map(extractFieldCellProp)

  /**
   * This is built once at construction. Hidden rows are dropped before buildRow, so they never
   * yield cells.
   */
  val sheetTable: SheetTable = {
    val rxRows = childrenVElem(xContext.vNode)
      .filterNot(isHidden)
      .map(buildRow)
    BaseExtractor.SheetTable(rxRows)
  }

  protected def buildRow(row: VElement): RowExtract.Row = {
    val className     = getCssClassName(row)
    val lsCellContent = getCellContents(row)
    val rowProperties = RowExtract.Properties(className, rowStyles(className))

    RowExtract.Row(rowProperties, lsCellContent)
  }

  protected def getCellContents(rowNode: VNode): List[RowExtract.BaseCellContent] = {
    val isColumnHeader = isReportColumnHeader(rowNode)
    childrenVElem(rowNode)
      .zipWithIndex.map { case (cell, idx) =>
        // The cell type is chosen by column position, and the column-header check runs once per
        // row.
        getCellContent(cell, getCellType(idx), isColumnHeader)
      }
  }

  // Classes of header/footer rows that are switched off
  private def getHiddenRowClasses: List[String] = {
    val all = showingHeaderFooterCls ++ showingAllHeaderFootersCls
    // Keeps the names whose flag is false, so ("a", true) and ("b", false) give List("b").
    // Duplicates stay.
    all.filter(!_._2).map(_._1)
  }

  private def showingHeaderFooterCls: List[(String, Boolean)] =
    ExportCxt.groups.zipWithIndex.flatMap { case (DimGroup(_, _, prop), idx) =>
      List(
        showClsLvl(Style.groupHeaderClassName, 0, false, 0),
        showClsLvl(Style.groupHeaderClassName, idx, prop.showHeader),
        showClsLvl(Style.groupFooterClassName, idx, prop.showFooter))
    }

  private def showingAllHeaderFootersCls: List[(String, Boolean)] = {
    val tp = ExportCxt.tableProperties
    List(
      Style.allHeaderClassName -> tp.allHeader.show,
      Style.allFooterClassName -> tp.allFooter.show)
  }
}

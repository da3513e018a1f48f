/*
 * Turns the child elements of the context's vNode into Row models, one per visible row, for
 * AlignLeftBuilder. Rows whose class is in the hidden set are dropped; that set holds each group
 * header/footer or all-header/footer class whose show flag is false. Cells of "report-row" rows
 * take cell types shifted by the group count. Cells with a colspan above 1 become CellContentSpan
 * with a span of colspan minus one.
 */
package ambience.adhocreport.report.xlsx.builder.alignleft

import ambience.adhocreport.CellType
import ambience.adhocreport.Model.DimGroup
import ambience.adhocreport.Style._
import ambience.adhocreport.report.xlsx.RowExtract._
import ambience.adhocreport.report.xlsx.XlsxBuilder._
import ambience.adhocreport.report.xlsx.builder.BaseExtractor
import com.elixirtech.vdom.VElement
import com.elixirtech.vdom.VNode

class AlignLeftExtractor(xContext: XlsxContext)
    extends BaseExtractor {

  protected lazy val HiddenClasses = getHiddenRowClasses
  protected final lazy val ExportCxt = xContext.exportCxt

  import ExportCxt._

  /**
   * Group properties come first, then field properties, in the same group-then-field order as the
   * columns.
   */
  val AllCellProperties =
    groups.map(extractGroupCellProp) ++ fields.map(extractFieldCellProp)

  /**
   * Built eagerly during construction, so the builder's Extractor already holds every row.
   */
  val sheetTable = {
    val rxRows = for {
      row <- childrenVElem(xContext.vNode) filterNot isHidden
    } yield buildRow(row)
    BaseExtractor.SheetTable(rxRows)
  }

  protected def buildRow(row: VElement): BaseRow = {
    val className = getCssClassName(row)
    val cellsContent = getContentsAlignLeft(row, className)
    val rowProperties = Properties(className, rowStyles(className))
    Row(rowProperties, cellsContent)
  }

  private def getContentsAlignLeft(row: VNode, className: String)
  : List[BaseCellContent] = if (className.contains("report-row")) {
    getCellContentsNormalRow(row)
  } else getCellContents(row)

  protected def getCellContents(rowNode: VNode) = {
    // Tested on the raw class attribute, whereas report rows use isReportColumnHeader.
    val isColumnHeader = getAttr(rowNode, "class").contains("report-column-header")

    for ((cell, idx) <- childrenVElem(rowNode).zipWithIndex)
      yield getContent(cell, getCellType(idx), isColumnHeader)

  }

  private def getCellContentsNormalRow(rowNode: VNode)
  : List[BaseCellContent] = {
    val isColumnHeader = isReportColumnHeader(rowNode)
    val startIdx = xContext.exportCxt.groups.length

    for ((cell, idx) <- childrenVElem(rowNode).zipWithIndex) yield {
      // With 2 groups, the first cell of a report row is typed as position 2.
      val liftIdx = idx + startIdx
      getContent(cell, getCellType(liftIdx), isColumnHeader)
    }
  }

  private def getContent(cell: VElement, cellType: CellType
    , isColumnHeader: Boolean) = {
    val cellContent = getCellContent(cell, cellType, isColumnHeader)
    getSpanCount(cell) match {
      case Some(value) => CellContentSpan(cellContent.content, value)
      case None => cellContent
    }
  }

  /** @return Some(colspan -1 ) if colspan is greater than 1, else None */
  private def getSpanCount(tdElem: VElement) = {
    // A missing attribute, or text that is not an integer, gives None.
    getAttr(tdElem, "colspan").flatMap(_.toIntOption) match {
      // A colspan of 3 gives Some(2); a colspan of 1 gives None, so the cell stays plain.
      case Some(value) if value > 1 => Some(value -1)
      case _ => None
    }
  }

  /**
   * Keeps only the class names whose show flag is false.
   */
  private def getHiddenRowClasses = {
    (showingHeaderFooterCls ++ showingAllHeaderFootersCls)
      .filterNot { case (_, show) => show } map (_._1)
  }

  private def showingHeaderFooterCls = {
    for {
      (DimGroup(_, _, prop), idx) <- groups.zipWithIndex
      cls <- List(
        showClsLvl(groupHeaderClassName, idx, prop.showHeader)
        , showClsLvl(groupFooterClassName, idx, prop.showFooter))
    } yield cls
  }

  private def showingAllHeaderFootersCls = {
    import tableProperties._
    // Both the align-left all-header class and the report column header follow allHeader.show, so
    // hiding the all-header also hides the column-header row.
    List(
      allHeaderClassNameAlignLeftInfo -> allHeader.show
      , allHeaderReportColumnHeader -> allHeader.show
      , allFooterClassNameAlignLeftInfo -> allFooter.show
    )
  }

}

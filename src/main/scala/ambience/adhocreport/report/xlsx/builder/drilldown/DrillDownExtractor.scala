package ambience.adhocreport.report.xlsx.builder.drilldown

import ambience.adhocreport.Style._
import ambience.adhocreport.report.xlsx.RowExtract._
import ambience.adhocreport.report.xlsx.XlsxBuilder.{CellProperties, XlsxContext}
import ambience.adhocreport.report.xlsx.builder.BaseExtractor
import ambience.adhocreport.report.xlsx.builder.BaseExtractor.SheetTable
import com.elixirtech.vdom.{VElement, VNode}

object DrillDownExtractor {
  val UnwantedValues = List("[", "]", "&quot;")
}

class DrillDownExtractor(xContext: XlsxContext) extends BaseExtractor {

  protected lazy val HiddenClasses = getHiddenRowClasses
  protected lazy val ExportCxt = xContext.exportCxt
  val AllCellProperties: List[CellProperties] =
    ExportCxt.groups.map { extractGroupCellProp } ++
    ExportCxt.fields.map  { extractFieldCellProp }

  val sheetTables: List[SheetTable] =
    childrenVElem(xContext.vNode).map { table =>
      // Hidden rows are dropped before building, so they never reach the sheet.
      val rows = childrenVElem(table).filterNot(isHidden).map(buildRow)
      // A table without a data-group attribute gets an empty group path.
      val groupPath = extractDataAttr(table, "data-group").getOrElse("")
      SheetTable(rows, groupPath)
    }

  protected def buildRow(rowVElem: VElement): BaseRow = {
    val isBreadCrumbHolder = getCssClassName(rowVElem).contains(breadcrumbHolderClassName)
    if (isBreadCrumbHolder) buildBreadCrumbRow(rowVElem) else buildRowDefault(rowVElem)
  }

  private def buildBreadCrumbRow(rowVElem: VElement): BreadCrumbRow = {
    val className = getCssClassName(rowVElem)
    val cellsContent = getCellContents(rowVElem)
    val rowProp = Properties(className, rowStyles(className))
    val paths = getBreadcrumbPaths(rowVElem)
    BreadCrumbRow(rowProp, cellsContent, paths)
  }

  private def buildRowDefault(rowVElem: VElement): Row = {
    val className = getCssClassName(rowVElem)
    val cellsContent = getCellContents(rowVElem)
    val rowProp = Properties(className, rowStyles(className))
    Row(rowProp, cellsContent)
  }

  private def getBreadcrumbPaths(rowVElem: VElement): List[String] =
    firstChildElem(rowVElem) match {
      case Some(firstRow) =>
        // Cells without a data-path attribute add no breadcrumb path.
        childrenVElem(firstRow).flatMap { elem => extractDataPath(elem) }
      case None => Nil
    }

  protected def getCellContents(rowNode: VNode): List[BaseCellContent] =
    childrenVElem(rowNode).map { cellVElem =>
      val linkOpt = extractDataPath(cellVElem).map { path =>
        CellContentLink(text(cellVElem), path)
      }

      val imageOpt = getCellContentImage(cellVElem)
      (linkOpt, imageOpt) match {
        case (Some(link), _) => link
        case (_, Some(image)) => if(image.content.nonEmpty) image
                                 else CellContent(text(cellVElem))
        case _ => CellContent(text(cellVElem))
      }
    }

  private def extractDataPath(elem: VElement): Option[String] = extractDataAttr(elem, "data-path")

  private def extractDataAttr(elem: VElement, attrKey: String): Option[String] =
    getAttr(elem, attrKey).map { attr =>
      // Strips each unwanted token in turn, so an attribute such as [&quot;Sales&quot;] becomes
      // Sales.
      DrillDownExtractor.UnwantedValues.fold(attr) { (attr, value) =>
        attr.replace(value, "")
      }
    }

  def buildBreadcrumbPath(dataGroupPath: List[String], tableIdx: Int, groupIdx: Int = 0): String = {
    val groupIdxStr = if(groupIdx == 0) "" else "_" + groupIdx
    // Joins the first character of each non-empty group path, e.g. List("Region", "Sales"),
    // tableIdx 0, groupIdx 2 gives "RS_1_2"; with groupIdx 0 it gives "RS_1".
    s"${dataGroupPath.flatMap(_.headOption).mkString("")}_${tableIdx + 1}$groupIdxStr"
  }

  private def getHiddenRowClasses: List[String] = {
    val all = showingHeaderFooterCls ++ showingAllHeaderFootersCls
    // Only class names whose show flag is false are kept, as the classes of rows to hide.
    all.filter { case(a, b) => !b }.map { case(a, b) => a }
  }

  private def showingHeaderFooterCls: List[(String, Boolean)] =
    ExportCxt.groups.zipWithIndex.flatMap { case(group, idx) =>
      val prop = group.properties
      // The level-0 group header is always marked not shown, so it stays hidden whatever the group
      // settings say.
      showClsLvl(groupHeaderClassName, 0, show = false, 0) ::
      showClsLvl(groupHeaderClassName, idx, prop.showHeader) :: showClsLvl(groupFooterClassName, idx, prop.showFooter) :: Nil
    }

  private def showingAllHeaderFootersCls: List[(String, Boolean)] = {
    val tp = ExportCxt.tableProperties
    val showAllHeader = allHeaderClassName -> tp.allHeader.show
    val showAllFooter = allFooterClassName -> tp.allFooter.show
    showAllHeader :: showAllFooter :: Nil
  }

}

/*
 * Base for turning a rendered report's virtual DOM into rows and cell contents for an xlsx export.
 * A concrete extractor supplies the export context, the hidden row classes, the cell properties
 * and the row building. This class maps column data types from the export schema and picks each
 * cell's content by its cell type. It also gathers text and attributes from the node tree.
 */
package ambience.adhocreport.report.xlsx.builder

import ambience.adhocreport.CellType
import ambience.adhocreport.CellType.{Blank, Image, Text}
import ambience.adhocreport.`export`.ExportXlsx.Context
import ambience.adhocreport.report.xlsx.RowExtract.{BaseCellContent, BaseRow, CellContent, CellContentImage}
import ambience.adhocreport.report.xlsx.XlsxBuilder.CellProperties
import ambience.adhocreport.Model.{CellProperties => FieldCellProperties, _}
import com.elixirtech.coredata.Data
import com.elixirtech.vdom.{AttrKey, VElement, VNode, VText}

abstract class BaseExtractor {

  val AllCellProperties: List[CellProperties]

  protected def ExportCxt: Context
  protected def buildRow(row: VElement): BaseRow
  protected def getCellContents(rowNode: VNode): List[BaseCellContent]
  protected def HiddenClasses: List[String]

  protected def extractGroupCellProp(group: DimGroup): CellProperties = {
    val prop = group.columnProperties
    CellProperties(dataType(group.name), prop.alignment, prop.format)
  }

  protected def extractFieldCellProp(field: DimField): CellProperties = {
    val prop = field.columnProperties
    val cell = CellProperties(dataType(field.name), prop.alignment, prop.format)

    // A field's own cell properties override only the cell type; if they don't read as the model's
    // cell properties, the column defaults stand.
    field.cellProperties.as[FieldCellProperties].toOption match {
      case Some(cellProp) => cell.copy(cellType = cellProp.`type`)
      case None => cell
    }
  }

  /**
   * Fields missing from the export schema get Data.Unknown rather than failing.
   */
  protected def dataType(fieldName: FieldName): Data.Type = ExportCxt.schema.fields
    .find(_.name == fieldName) match {
      case Some(v) => v.dataType
      case _ => Data.Unknown
    }

  /**
   * An Image cell falls back to its text when there is no image source. A Blank cell keeps its
   * text only in a column header, and any other type yields an empty string.
   */
  protected def getCellContent(cell: VElement, cellType: CellType, isColumnHeader: Boolean = false): BaseCellContent = cellType match {
    case Image => getCellContentImage(cell).getOrElse(CellContent(text(cell)))
    case Text => CellContent(text(cell))
    case Blank if isColumnHeader => CellContent(text(cell))
    case Blank => CellContent("")
    case _ => CellContent("")
  }

  /**
   * Only an element first child is checked, so a cell starting with a text node yields None.
   */
  protected def getCellContentImage(cell: VElement): Option[CellContentImage] = {
    for {
      c <- firstChildElem(cell)
      content <- getAttr(c, "src")
    } yield CellContentImage(content)
  }

  protected def rowStyles(rowClassName: String): List[RowStyle] = ExportCxt.styleInfo.rows.find {
    _.className == rowClassName
  }.toList

  protected def getCssClassName(e: VElement): String = e.attributes.getOrElse(AttrKey("class"), "")

  // A cell holding only "&nbsp;" counts as empty
  protected def text(vNode: VNode): String = {
    text(new StringBuilder, vNode).toString() match {
      case "&nbsp;"  => ""
      case s => s
    }
  }

  /**
   * Depth-first walk that appends every text node in document order; other node kinds add nothing.
   */
  private def text(sb: StringBuilder, n: VNode): StringBuilder = n match {
    case e: VElement => e.children.foldLeft(sb) { case (s, child) => text(s, child) }
    case t: VText    => sb.append(t.text)
    case _           => sb
  }

  protected def childrenVElem(vNode: VNode): List[VElement] = vNode match {
    case vElem: VElement => vElem.children.collect {
      case e: VElement => e
    }.toList
    case _               => Nil
  }

  protected def firstChildElem(vNode: VNode): Option[VElement] = vNode match {
    // If the first child is text, the result is None even when later children are elements.
    case vElem: VElement => vElem.children.headOption.collect {
      case e: VElement => e
    }
    case _               => None
  }

  /**
   * The whole class attribute must equal one listed entry; a partial match doesn't count.
   */
  protected def isHidden(row: VElement): Boolean = HiddenClasses.contains(getCssClassName(row))

  /**
   * A substring test, so extra classes on the row still match.
   */
  protected def isReportColumnHeader(rowNode: VNode): Boolean = getAttr(rowNode, "class").exists {
    _.contains("report-column-header")
  }

  protected def getAttr(vElem: VElement, attr: String): Option[String] = vElem.attributes.get(AttrKey(attr))

  protected def getAttr(vNode: VNode, attr: String): Option[String] = vNode match {
    case vElem: VElement => getAttr(vElem, attr)
    case _               => None
  }

  /**
   * The level is offset by lvlJump; e.g. ("row", 2, true) gives ("row level-3", true).
   */
  protected def showClsLvl(clsName: String, lvl: Int, show: Boolean, lvlJump: Int = 1): (String, Boolean) =
    s"$clsName level-${lvl + lvlJump}" -> show

  /**
   * lift turns an out-of-range index into Text; e.g. index 5 with three properties gives Text.
   */
  protected def getCellType(idx: Int): CellType = AllCellProperties.lift(idx).map(_.cellType).getOrElse(Text)
}

object BaseExtractor {
  final case class SheetTable(rows: List[BaseRow], path: String = "")
}

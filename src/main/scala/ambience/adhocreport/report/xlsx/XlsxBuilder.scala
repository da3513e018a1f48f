/*
 * Builds an Excel workbook for an ad hoc report export. Constructing an XlsxBuilder creates an
 * empty XSSF workbook and its style caches, then hands itself to the sub-builder chosen by the
 * export layout, which fills sheets through newSheet. getBytes serialises the workbook and then
 * closes it, so it must be the last call.
 */
package ambience.adhocreport.report.xlsx

import java.io.ByteArrayOutputStream

import scala.collection.mutable

import org.apache.poi.xssf.usermodel._

import com.elixirtech.coredata.Data.{StringType, Type}
import com.elixirtech.vdom.VNode
import ambience.adhocreport.CellType
import ambience.adhocreport.Model.{AlignLeft, Summary, Block, DrillDown}
import ambience.adhocreport.`export`.ExportXlsx
import ambience.adhocreport.report.xlsx.XlsxBuilder._
import ambience.adhocreport.report.xlsx.builder.alignleft.AlignLeftBuilder
import ambience.adhocreport.report.xlsx.builder.block.BlockBuilder
import ambience.adhocreport.report.xlsx.builder.drilldown.DrillDownBuilder
import ambience.adhocreport.report.xlsx.builder.summary.SummaryBuilder

object XlsxBuilder {

  /**
   * Plain string codes compared against MeasureInfo.calculation, which defaults to Normal.
   */
  object Calculation {
    val Normal = "Normal"
    val RatioOfColumn = "%Column"
    val RatioOfRow = "%Row"
  }

  final case class XlsxContext(vNode: VNode, exportCxt: ExportXlsx.Context)
  final case class CellProperties(
    dataType: Type = StringType,
    align: String = "Left",
    format: String = "",
    cellType: CellType = CellType.Text)

  final case class MeasureInfo(
    column: String,
    label: String,
    op: String = "count",
    alignment: String = "left",
    suffix: String = "",
    format: String = "",
    exponentformat: String = "",
    calculation: String = Calculation.Normal)
}

class XlsxBuilder(xlsxCxt: XlsxBuilder.XlsxContext) {
  val wb = new XSSFWorkbook

  /**
   * Keyed by the whole MeasureInfo through case-class equality, so measures differing in any
   * field, even label, get separate entries.
   */
  val cellStyles = new mutable.HashMap[MeasureInfo, XSSFCellStyle]

  /** The cell styles made so far, keyed by their style entries and cell properties. */
  val sharedCellStyles = new mutable.HashMap[(Map[String, String], CellProperties), XSSFCellStyle]

  val dataFormats = wb.createDataFormat

  val colorMap = wb.getStylesSource.getIndexedColors

  // make a builder based on the layout
  xlsxCxt.exportCxt.layout match {
    case AlignLeft => AlignLeftBuilder(xlsxCxt, this)
    case Block => BlockBuilder(xlsxCxt, this)
    case DrillDown => DrillDownBuilder(xlsxCxt, this)
    case Summary => SummaryBuilder(xlsxCxt, this)
    // An unknown layout only prints a message and no sub-builder runs.
    case other => println(s"Layout not supported: $other")
  }

  def newSheet(sheetName: String): XlsxSheet =
    new XlsxSheet(wb.createSheet(sheetName))

  def getBytes: Array[Byte] = {
    // get the bytes
    val baos = new ByteArrayOutputStream()
    wb.write(baos)
    // The workbook is closed after writing, so call getBytes once, after all sheets are filled.
    wb.close()
    baos.toByteArray
  }
}

/*
 * Checks the adhoc report's xlsx export and aggregation building. Small row trees built with el,
 * td and tr go through XlsxBuilder under each layout. The resulting sheets, merges, styles, links
 * and pictures are then read back. The last test compares the stages DataAggHelper.build gives
 * with parsed BSON.
 */
package ambience.adhocreport

import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.util.Base64
import javax.imageio.ImageIO

import scala.jdk.CollectionConverters._

import ambience.TestEnv
import ambience.adhocreport.Model._
import ambience.adhocreport.`export`.ExportXlsx
import ambience.adhocreport.report.agg.DataAggHelper
import ambience.adhocreport.report.xlsx.XlsxBuilder
import com.elixirtech.coredata.Data
import com.elixirtech.vdom.{AttrKey, VElement, VNode, VText}
import io.circe.Json
import org.apache.poi.ss.usermodel.{BorderStyle, HorizontalAlignment}
import org.apache.poi.xssf.usermodel.{XSSFPicture, XSSFWorkbook}
import org.bson.BsonDocument
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.collection.immutable.Document

class AdhocReportTest {
  private val schema = Data.Schema(List(Data.Field("region", Data.StringType), Data.Field("amount", Data.DoubleType), Data.Field("day", Data.IsoLocalDateType)))
  /**
   * Per-field cell settings: amount is aligned right, day has a date format and pic is an image
   * cell.
   */
  private val fields = List(DimField("amount", ColumnProperties("right")), DimField("day", ColumnProperties(format = "yyyy-MM-dd")),
    DimField("pic", cellProperties = Json.obj("type" -> Json.fromString("Image"))))
  /**
   * The row map sets fill, weight, height and bottom border for report-row cells. The list's
   * single map styles only the first cell's font, as the first test checks.
   */
  private val styles = StyleInfo(List(RowStyle("report-row",
    Map("background-color" -> "rgb(255, 0, 0)", "font-weight" -> "700", "height" -> "30px", "border-bottom" -> "2px solid rgb(0, 0, 0)"),
    List(Map("color" -> "#00f", "font-family" -> "Arial, sans-serif", "font-size" -> "14px", "font-style" -> "italic")))))

  private def el(tag: String, attrs: Map[String, String], children: VNode*) = VElement(tag, attrs.map((k, v) => AttrKey(k) -> v), children)
  private def td(text: String, attrs: (String, String)*) = el("td", attrs.toMap, VText(text))
  private def tr(cls: String, cells: VNode*) = el("tr", Map("class" -> cls), cells*)

  /**
   * Touches TestEnv.server first, so the environment and its row limit of 3 are in place before
   * the export. It then reopens the built bytes as a workbook.
   */
  private def workbook(layout: Layout, groups: List[DimGroup], rows: VNode*): XSSFWorkbook = {
    TestEnv.server
    val cxt = ExportXlsx.Context(layout, schema, groups, fields, TableProperties(allFooter = HeaderFooter(false)), styles)
    new XSSFWorkbook(new ByteArrayInputStream(new XlsxBuilder(XlsxBuilder.XlsxContext(el("tbody", Map.empty, rows*), cxt)).getBytes))
  }

  /**
   * The text of every cell of one sheet, row by row.
   */
  private def texts(wb: XSSFWorkbook, sheet: Int) = wb.getSheetAt(sheet).rowIterator.asScala.map(_.cellIterator.asScala.map(_.getStringCellValue).toList).toList

  @Test def alignLeftMergesSpansHidesRowsStylesAndSplitsSheets(): Unit = {
    // The group footer (showFooter false) and the all-footer row appear on no sheet. The first
    // three kept rows fill Sheet 1, and the last report-row opens Sheet 2.
    val wb = workbook(AlignLeft, List(DimGroup("region", properties = GroupProperties(showFooter = false))),
      tr("report-column-header", td("Region"), td("Amount"), td("Day")), tr("group-header level-1", td("North", "colspan" -> "3")),
      tr("group-footer level-1", td("Sum")), tr("report-row", td("10.5"), td("x")), tr("all-footer align-left-info", td("All")), tr("report-row", td("7")))
    assertEquals(List("Sheet 1", "Sheet 2"), wb.sheetIterator.asScala.map(_.getSheetName).toList)
    assertEquals(List(List("Region", "Amount", "Day"), List("North"), List("10.5", "x")), texts(wb, 0))
    assertEquals(List(List("7")), texts(wb, 1))
    // North's colspan of 3 becomes a merge across A to C on the second row.
    assertEquals("A2:C2", wb.getSheetAt(0).getMergedRegion(0).formatAsString)
    val row = wb.getSheetAt(0).getRow(2)
    // The 30px height is expected as 30 points, and the 2px solid border as MEDIUM.
    assertEquals(30f, row.getHeightInPoints)
    val style = row.getCell(0).getCellStyle
    assertEquals("FFFF0000", style.getFillForegroundColorColor.getARGBHex)
    assertEquals(BorderStyle.MEDIUM, style.getBorderBottom)
    // amount gets right alignment and format 0.0#, and day's yyyy-MM-dd becomes yyyy-mm-dd.
    assertEquals(List(HorizontalAlignment.RIGHT, "0.0#", "yyyy-mm-dd"), List(style.getAlignment, style.getDataFormatString, row.getCell(1).getCellStyle.getDataFormatString))
    val font = style.getFont
    // #00f is expected as FF0000FF. Bold comes from the row's weight of 700, and italic from the
    // first cell's map only.
    assertEquals(List("FF0000FF", "Arial", 14.0, true, true), List(font.getXSSFColor.getARGBHex, font.getFontName, font.getFontHeightInPoints.toDouble, font.getBold, font.getItalic))
    assertFalse(row.getCell(1).getCellStyle.getFont.getItalic)
    // The first cell on Sheet 2 has the same style index, so the style is reused, not recreated.
    assertEquals(style.getIndex, wb.getSheetAt(1).getRow(0).getCell(0).getCellStyle.getIndex)
  }

  @Test def blockAndSummaryFormatByTypeAndPlaceImages(): Unit = {
    val png = new ByteArrayOutputStream()
    ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png)
    // A 2x2 PNG is inlined as a data URI for the img cell.
    val src = "data:image/png;base64," + Base64.getEncoder.encodeToString(png.toByteArray)
    for (layout <- List(Block, Summary)) {
      val wb = workbook(layout, Nil, tr("all-header", td("Amount"), td("Day"), td("Pic")),
        tr("report-row", td("10.5"), td("2024-01-02"), el("td", Map.empty, el("img", Map("src" -> src)))), tr("all-footer", td("All")))
      // The all-footer row is not exported, and the img cell's text is empty.
      assertEquals(List(List("Amount", "Day", "Pic"), List("10.5", "2024-01-02", "")), texts(wb, 0))
      val cells = wb.getSheetAt(0).getRow(1)
      assertEquals(List("0.0#", "yyyy-mm-dd"), List(0, 1).map(cells.getCell(_).getCellStyle.getDataFormatString))
      assertEquals(HorizontalAlignment.RIGHT, cells.getCell(0).getCellStyle.getAlignment)
      val pictures = wb.getSheetAt(0).getDrawingPatriarch.getShapes.asScala.collect { case p: XSSFPicture => p }
      // The picture is anchored where its cell is: row 1, column 2.
      assertEquals(List((1, 2)), pictures.map(p => (p.getClientAnchor.getRow1, p.getClientAnchor.getCol1.toInt)).toList)
    }
  }

  @Test def drillDownGivesOneLinkedSheetPerTableAndUnknownLayoutNone(): Unit = {
    val north = "[&quot;North&quot;]"
    // The top table's North cell and the drill-down table's breadcrumb both carry North's path, so
    // both are expected to link to the first cell of sheet N_1_1.
    val wb = workbook(DrillDown, List(DimGroup("region")),
      el("table", Map("data-group" -> ""), tr("report-row", td("North", "data-path" -> north))),
      el("table", Map("data-group" -> north), tr("breadcrumb-holder", td("North", "data-path" -> north)),
        tr("group-header level-0", td("North")), tr("report-row", td("10.5"))))
    assertEquals(List("_1", "N_1_1"), wb.sheetIterator.asScala.map(_.getSheetName).toList)
    assertEquals(List(List("North"), List("10.5")), texts(wb, 1))
    assertEquals(List("N_1_1!A1", "N_1_1!A1"), List(0, 1).map(wb.getSheetAt(_).getRow(0).getCell(0).getHyperlink.getAddress))
    // A layout no case matches gives a workbook with no sheets.
    assertEquals(0, workbook(new Layout {}, Nil, tr("report-row", td("1"))).getNumberOfSheets)
  }

  @Test def pipelineProjectsAndSortsOnlyWithGroupsOrFields(): Unit = {
    val filter = Some(Document("region" -> "North"))
    // With a group and a field, the stages are match, project and sort. The project covers the
    // field, the group and the sorted day. The group key sorts first ascending, then the given
    // sorts, with false meaning -1.
    val stages = DataAggHelper.build(ReportRequest(List(DimGroup("region")), fields.take(1), List(DimSort("day", false), DimSort("amount")), filter))
    assertEquals(List("{$match: {region: 'North'}}", "{$project: {amount: 1, region: 1, day: 1}}", "{$sort: {region: 1, day: -1, amount: 1}}").map(BsonDocument.parse),
      stages.map(_.toBsonDocument()))
    // Without groups or fields only the match stage is built, even when sorts are given.
    assertEquals(List(BsonDocument.parse("{$match: {region: 'North'}}")), DataAggHelper.build(ReportRequest(sorts = List(DimSort("day")), filter = filter)).map(_.toBsonDocument()))
  }
}

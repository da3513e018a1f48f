/*
 * Builds Apache POI cell styles for one exported xlsx row and reuses them across cells. The style
 * entries come from the first row style in the export context whose class name matches this row's
 * class name. Row-level entries are merged with the entries for the cell's column, and the
 * column's entries win. setCellStyle is the entry point: it looks up or creates a style in the
 * builder's shared cache, keyed by that merged map and the column's CellProperties, then sets
 * fill, font, borders, alignment and number format.
 */
package ambience.adhocreport.report.xlsx.builder.util

import ambience.adhocreport.Style
import ambience.adhocreport.`export`.ExportXlsx
import ambience.adhocreport.report.render.html.format.FormatHelper
import ambience.adhocreport.report.xlsx.builder.util.XlsxColorUtil.getColor
import ambience.adhocreport.report.xlsx.{XlsxBuilder, XlsxCellFormat}
import ambience.adhocreport.report.xlsx.RowExtract.BaseRow
import ambience.adhocreport.report.xlsx.XlsxBuilder.CellProperties
import com.elixirtech.coredata.Data
import org.apache.poi.ss.usermodel.{BorderStyle, FillPatternType, HorizontalAlignment, VerticalAlignment}
import org.apache.poi.xssf.usermodel._
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder.BorderSide

object XlsxStyleBuilder {
  /**
   * Inputs for one row: the row whose class name selects the style entries, the export context
   * that holds the row styles, and per-column properties indexed by column plus propShift.
   */
  final case class Context(
      row: BaseRow,
      expContext: ExportXlsx.Context,
      cellProperties: List[CellProperties])

  final case class RGB(r: Int, g: Int, b: Int)

  final case class BorderInfo(
      width: Double,
      style: String,
      colorOpt: Option[XSSFColor])

  private val EmptyMap: Map[String, String] = Map.empty[String, String]
}

class XlsxStyleBuilder(
    xStyleCxt: XlsxStyleBuilder.Context,
    xBuilder: XlsxBuilder) {
  import XlsxStyleBuilder._

  /**
   * Holds at most one element, because only the first matching row style is kept; when no row
   * style matches, every style map below is empty.
   */
  private val RelatedRowStyles = {
    val clsName = xStyleCxt.row.properties.className
    xStyleCxt.expContext.styleInfo.rows
      .find(_.className == clsName)
      .toList
  }
  /**
   * Merged left to right, so a key in a later map replaces the same key in an earlier one.
   */
  val RowStyleMap: Map[String, String] = RelatedRowStyles.map(_.style).foldLeft(EmptyMap)(_ ++ _)

  /**
   * For example, row entries {color: red, font-size: 10pt} and cell entries {color: blue} at
   * colIdx give {color: blue, font-size: 10pt}. A column with no cell entry gets the row entries
   * alone.
   */
  private val CellStyleMap: Int => Map[String, String] = (colIdx: Int) => {
    val cellStyles = RelatedRowStyles
      .flatMap(_.cells.lift(colIdx))
      .foldLeft(EmptyMap)(_ ++ _)
    RowStyleMap ++ cellStyles
  }

  def setCellStyle(cellX: XSSFCell, colIdx: Int, propShift: Int = 0): Unit = {
    val cellStyleMap = CellStyleMap(colIdx)
    // An index past the end of cellProperties falls back to a default CellProperties, so a short
    // list never throws here.
    val cellProp = xStyleCxt.cellProperties.lift(colIdx + propShift).getOrElse(CellProperties())
    // Cells with the same style entries and properties share one style: a workbook holds at most
    // 64000 styles, and no cell's style is changed after it is set.
    val cs = xBuilder.sharedCellStyles.getOrElseUpdate((cellStyleMap, cellProp), {
      // These steps run only for a key not yet cached, so every cell that shares the key gets one
      // style object.
      val cs = xBuilder.wb.createCellStyle()
      setCellColor(cs, cellStyleMap)
      setFontStyle(cs, cellStyleMap)
      setCellBorders(cs, cellStyleMap)
      setAlignment(cs, cellProp)
      setFormat(cs, cellProp)
      cs
    })

    cellX.setCellStyle(cs)
  }

  def setCellColor(cs: XSSFCellStyle, cellStyles: Map[String, String]): Unit = {
    val colorCxt = XlsxColorUtil.Context(Style.BACKGROUND_COLOR, cellStyles, xBuilder.colorMap)
    val colorOpt = getColor(colorCxt)
    // When no background color resolves, no fill pattern is set and the cell keeps the default
    // fill.
    colorOpt.foreach { color =>
      cs.setFillPattern(FillPatternType.SOLID_FOREGROUND)
      cs.setFillForegroundColor(color)
    }
  }

  def setFontStyle(cs: XSSFCellStyle, cellStyles: Map[String, String]): Unit = {
    // A new font is made for each new style; because styles are cached, this happens once per
    // distinct key.
    val font = xBuilder.wb.createFont()

    // font color
    val colorCxt = XlsxColorUtil.Context(Style.FOREGROUND_COLOR, cellStyles, xBuilder.colorMap)
    getColor(colorCxt).foreach(font.setColor)

    // font family
    cellStyles.get(Style.FONT_FAMILY).foreach { famFontStr =>
      val arr = famFontStr.split(",")
      // multiple font families are supported in CSS,
      // but in excel there is only 1, so take the first that occurs
      val fName = arr.headOption.getOrElse("")
      font.setFontName(fName)
    }

    // font size
    import XlsxColorUtil.removeLetters
    cellStyles.get(Style.FONT_SIZE).foreach { fontSize =>
      // The value left by removeLetters must parse as a double, or the size is ignored;
      // XSSFFont.setFontHeight takes the height in points.
      removeLetters(fontSize).toDoubleOption.foreach { x =>
        font.setFontHeight(x)
      }
    }

    // font weight
    cellStyles.get(Style.FONT_WEIGHT).foreach { fontWeightStr =>
      // A weight that does not parse as a number, or one below 700, leaves the font not bold.
      removeLetters(fontWeightStr).toDoubleOption.foreach { value =>
        if (value >= 700) font.setBold(true)
      }
    }

    // font style
    cellStyles.get(Style.FONT_STYLE).foreach { x =>
      // Both italic and oblique map to italic, and any other value leaves the font upright.
      if (x == "italic") font.setItalic(true)
      if (x == "oblique") font.setItalic(true)
    }

    cs.setFont(font)
  }

  def setAlignment(cs: XSSFCellStyle, cellProp: CellProperties): Unit = {
    // Any value other than center or right, including an empty one, aligns left. Vertical
    // alignment is always centered.
    val alignStyle = cellProp.align match {
      case "center" => HorizontalAlignment.CENTER
      case "right" => HorizontalAlignment.RIGHT
      case _ => HorizontalAlignment.LEFT
    }
    cs.setAlignment(alignStyle)
    cs.setVerticalAlignment(VerticalAlignment.CENTER)
  }

  def setFormat(cs: XSSFCellStyle, cellProperties: XlsxBuilder.CellProperties): Unit = {
    // An empty format, or one that the check rejects for the column's data type, is replaced by
    // the type's default. For example, a Double column whose format fails isNumericFormat gets
    // "0.0#".
    val format = if (cellProperties.format.isEmpty) {
      getDefaultFormat(cellProperties.dataType)
    } else {
      if (!isValidFormat(cellProperties.format, cellProperties.dataType)) {
        getDefaultFormat(cellProperties.dataType)
      } else {
        cellProperties.format
      }
    }

    val xlsxStandardFormat = XlsxCellFormat(format)
    cs.setDataFormat(lookupFormatCode(xlsxStandardFormat))
  }

  def setCellBorders(cs: XSSFCellStyle, cellStyles: Map[String, String]): Unit = {
    import Style._

    case class InfoHolder(
        infoStr: String,
        borderSide: BorderSide,
        borderFn: BorderStyle => Unit)

    def getBorderInfo(borderName: String): Option[InfoHolder] =
      cellStyles.get(borderName) match {
        case Some(info) => borderName match {
          case BORDER_TOP =>
            Some(InfoHolder(info, BorderSide.TOP, cs.setBorderTop))
          case BORDER_BOTTOM =>
            Some(InfoHolder(info, BorderSide.BOTTOM, cs.setBorderBottom))
          case BORDER_LEFT =>
            Some(InfoHolder(info, BorderSide.LEFT, cs.setBorderLeft))
          case BORDER_RIGHT =>
            Some(InfoHolder(info, BorderSide.RIGHT, cs.setBorderRight))
          case _ => None
        }
        case None => None
      }

    // A side is styled only when its entry exists, parses, and carries a color. With no color,
    // neither the border style nor the border color is set.
    def applyStyle(borderName: String): Unit =
      for {
        info <- getBorderInfo(borderName)
        borderInfo <- XlsxBorderUtil.getBorderInfo(info.infoStr, xBuilder.colorMap)
        color <- borderInfo.colorOpt
      } yield {
        info.borderFn(borderInfo.style)
        cs.setBorderColor(info.borderSide, color)
      }

    List(
      BORDER_TOP,
      BORDER_BOTTOM,
      BORDER_LEFT,
      BORDER_RIGHT
    ).foreach(borderName => applyStyle(borderName))
  }

  /**
   * Types not listed get "", which lookupFormatCode still resolves to a format index.
   */
  private def getDefaultFormat(dataType: Data.Type): String =
    dataType match {
      case Data.IsoLocalTimeType => "hh:mm:ss"
      case Data.IsoLocalDateType => "yy-mm-dd"
      case Data.TimestampType => "yy-mm-dd hh:mm:ss"
      case Data.DoubleType => "0.0#"
      case Data.DecimalType => "0.0#"
      case _ => ""
    }

  /**
   * Data types not listed accept any format string.
   */
  private def isValidFormat(format: String, dataType: Data.Type): Boolean =
    dataType match {
      case Data.IsoLocalTimeType => FormatHelper.isTimeFormat(format)
      case Data.IsoLocalDateType => FormatHelper.isDateFormat(format)
      case Data.TimestampType =>
        FormatHelper.isDateFormat(format) ||
          FormatHelper.isTimeFormat(format) ||
          FormatHelper.isDateTimeFormat(format)
      case Data.Int32Type => FormatHelper.isNumericFormat(format)
      case Data.Int64Type => FormatHelper.isNumericFormat(format)
      case Data.DoubleType => FormatHelper.isNumericFormat(format)
      case Data.DecimalType => FormatHelper.isNumericFormat(format)
      case _ => true
    }

  private def lookupFormatCode(xlsxStandardFormat: String): Int =
    xBuilder.dataFormats.getFormat(xlsxStandardFormat)
}

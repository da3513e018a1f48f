package ambience.adhocreport.report.xlsx.builder.util

import ambience.adhocreport.report.xlsx.builder.util.XlsxColorUtil.extractColorFromString
import ambience.adhocreport.report.xlsx.builder.util.XlsxStyleBuilder.BorderInfo
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.xssf.usermodel.{IndexedColorMap, XSSFColor}

import scala.util.Try

object XlsxBorderUtil {

  final case class Context(borderSide: String, cellStyles: Map[String, String], colorMap: IndexedColorMap)
  final case class XlsxBorderInfo(style: BorderStyle, colorOpt: Option[XSSFColor])

  def getBorderInfo(cellStyle: String, colorMap: IndexedColorMap): Option[XlsxBorderInfo] ={
    for {
      bi <- extractBorderInfoFromString(colorMap)(cellStyle)
      // Only width picks the BorderStyle; the parsed style word is not used.
      style <- Some(getBorderThick(bi.width))
    } yield XlsxBorderInfo(style, bi.colorOpt)
  }

  private def getBorderThick(width: Double): BorderStyle = {
    // Width is truncated, so 1.9 gives THIN and 3 or more gives THICK.
    width.toInt match {
      case 0 => BorderStyle.NONE
      case 1 => BorderStyle.THIN
      case 2 => BorderStyle.MEDIUM
      case _ => BorderStyle.THICK
    }
  }

  /**
   * Extract the border conditions from string, the string must follow this pattern:
   * #px #style #color
   * The size is immediately followed by 'px'. Then a space and a word that matches with the border type.
   * Then another space and, finally, the color.
   *
   * Examples of border string:
   * 1px solid rgb(0, 0, 0)
   * 3px double rgb(86, 156, 69)
   *
   * @param borderInfoStr  :String
   * @return the border information extracted
   */
  def extractBorderInfoFromString(colorMap: IndexedColorMap)(borderInfoStr: String): Option[BorderInfo] =
    // Fewer than three tokens or any other failure yields None.
    Try {
      // Joins the rgb parts so the color stays one token: "1px solid rgb(0, 0, 0)" splits into
      // "1px", "solid", "rgb(0,0,0)".
      val reduceSpace = borderInfoStr.replaceAll(", ", ",")
      val arr = reduceSpace.split(" ")
      val width: Double = XlsxColorUtil.removeLetters(arr(0)).toDoubleOption.getOrElse(0.0)
      val style: String = arr(1)
      val color: Option[XSSFColor] = extractColorFromString(arr(2), colorMap = colorMap)
      BorderInfo(width, style, color)
    }.toOption

}

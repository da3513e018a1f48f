package ambience.adhocreport.report.xlsx.builder.util

import ambience.adhocreport.report.xlsx.builder.util.XlsxStyleBuilder.RGB
import org.apache.poi.xssf.usermodel.{IndexedColorMap, XSSFColor}

object XlsxColorUtil {

  /** `cssKey` names the style entry holding the color, e.g. `background-color`. */
  final case class Context(cssKey: String, cellStyles: Map[String, String], colorMap: IndexedColorMap)

  private val RgbPattern = """rgba?\((\d+),(\d+),(\d+)(?:,([\d.]+))?\)""".r
  private val HexPattern = """#([0-9a-fA-F]{6}|[0-9a-fA-F]{3})""".r

  def getColor(cxt: Context): Option[XSSFColor] =
    cxt.cellStyles.get(cxt.cssKey).flatMap(extractColorFromString(_, cxt.colorMap))

  /** Keeps the number of a CSS length: "12px" gives "12". */
  def removeLetters(s: String): String = s.filterNot(_.isLetter).trim

  /**
   * Reads "rgb(86, 156, 69)", "rgba(r, g, b, a)" or "#569c45"/"#59c". A fully transparent rgba gives
   * no color.
   */
  def extractColorFromString(colorStr: String, colorMap: IndexedColorMap): Option[XSSFColor] = {
    val rgbOpt = colorStr.replace(" ", "") match {
      case RgbPattern(r, g, b, a) if a == null || a.toDouble > 0 => Some(RGB(r.toInt, g.toInt, b.toInt))
      case HexPattern(hex) =>
        val full = if (hex.length == 3) hex.flatMap(c => s"$c$c") else hex
        val List(r, g, b) = full.grouped(2).map(Integer.parseInt(_, 16)).toList
        Some(RGB(r, g, b))
      case _ => None
    }
    rgbOpt.map(rgb => new XSSFColor(Array(rgb.r, rgb.g, rgb.b).map(_.toByte), colorMap))
  }
}

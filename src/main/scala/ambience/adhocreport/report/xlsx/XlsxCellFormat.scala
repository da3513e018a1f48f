package ambience.adhocreport.report.xlsx

import ambience.adhocreport.report.render.html.format.FormatHelper

/** Turns a report column format into an Excel format code. */
object XlsxCellFormat {

  /**
   * Number formats are Excel's already; date and time patterns have their letters mapped (month M
   * to m, hour H to h, weekday E to d, fraction S to 0, a to AM/PM). No format is "General".
   */
  def apply(format: String): String =
    if (format.isEmpty) "General"
    else if (FormatHelper.isNumericFormat(format)) format
    else format.flatMap {
      case 'M' => "m"
      case 'H' => "h"
      case 'E' => "d"
      case 'S' => "0"
      case 'a' => "AM/PM"
      case c => c.toString
    }
}

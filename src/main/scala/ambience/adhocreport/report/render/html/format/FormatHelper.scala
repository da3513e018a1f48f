package ambience.adhocreport.report.render.html.format

/** Tells a column format's kind: date/time patterns use the letters of java.time's patterns. */
object FormatHelper {
  private val DateLetters = "yMdDE".toSet
  private val TimeLetters = "HhKkmsSa".toSet

  private def kinds(format: String): Option[(Boolean, Boolean)] =
    if (format.forall(c => !c.isLetter || DateLetters(c) || TimeLetters(c)))
      Some(format.exists(DateLetters) -> format.exists(TimeLetters))
    else None

  def isDateFormat(format: String): Boolean = kinds(format).contains(true -> false)

  def isTimeFormat(format: String): Boolean = kinds(format).contains(false -> true)

  def isDateTimeFormat(format: String): Boolean = kinds(format).contains(true -> true)

  /** Digit placeholders (0, #) with separators, %, or an exponent, e.g. "#,##0.00" or "0.0E+00". */
  def isNumericFormat(format: String): Boolean =
    format.exists(c => c == '0' || c == '#') && format.forall(c => !c.isLetter || c == 'E')
}

package ambience.adhocreport

/** The CSS class names of a rendered report's rows and the CSS keys of its row and cell styles. */
object Style {
  val HEIGHT = "height"
  val BACKGROUND_COLOR = "background-color"
  val FOREGROUND_COLOR = "color"
  val FONT_FAMILY = "font-family"
  val FONT_SIZE = "font-size"
  val FONT_WEIGHT = "font-weight"
  val FONT_STYLE = "font-style"
  val BORDER_TOP = "border-top"
  val BORDER_BOTTOM = "border-bottom"
  val BORDER_LEFT = "border-left"
  val BORDER_RIGHT = "border-right"

  val groupHeaderClassName = "group-header"
  val groupFooterClassName = "group-footer"
  val allHeaderClassName = "all-header"
  val allFooterClassName = "all-footer"
  val allHeaderClassNameAlignLeftInfo = "all-header align-left-info"
  val allFooterClassNameAlignLeftInfo = "all-footer align-left-info"
  val allHeaderReportColumnHeader = "report-column-header"
  val breadcrumbHolderClassName = "breadcrumb-holder"
}

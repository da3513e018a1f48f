package ambience.adhocreport.report.xlsx

import ambience.adhocreport.Model.RowStyle

/** A report row as read from the rendered tree, ready to be written to a sheet. */
object RowExtract {
  final case class Properties(className: String, rowStyles: List[RowStyle])

  sealed trait BaseRow {
    def properties: Properties
    def cellContents: List[BaseCellContent]
  }
  final case class Row(properties: Properties, cellContents: List[BaseCellContent]) extends BaseRow
  final case class BreadCrumbRow(properties: Properties, cellContents: List[BaseCellContent], paths: List[String]) extends BaseRow

  sealed trait BaseCellContent {
    def content: String
  }
  final case class CellContent(content: String) extends BaseCellContent
  /** `content` is the image's source, a `data:image/...;base64,` uri. */
  final case class CellContentImage(content: String) extends BaseCellContent
  /** `span` is the number of columns the cell covers beyond its own. */
  final case class CellContentSpan(content: String, span: Int) extends BaseCellContent
  /** `address` is the drill path of the table the cell leads to, e.g. `pageAction,wombat`. */
  final case class CellContentLink(content: String, address: String) extends BaseCellContent {
    def splitContent: List[String] = address.split(",").toList
  }
}

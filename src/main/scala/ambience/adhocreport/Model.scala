package ambience.adhocreport

import io.circe.{Decoder, Json}
import org.mongodb.scala.bson.collection.immutable.Document

object Model {
  type FieldName = String

  /** The report's layout; the XLSX export builds the four below. */
  trait Layout
  case object AlignLeft extends Layout
  case object Block extends Layout
  case object DrillDown extends Layout
  case object Summary extends Layout

  final case class ColumnProperties(alignment: String = "left", format: String = "")
  final case class GroupProperties(showHeader: Boolean = true, showFooter: Boolean = true)
  final case class HeaderFooter(show: Boolean = true)
  final case class TableProperties(allHeader: HeaderFooter = HeaderFooter(), allFooter: HeaderFooter = HeaderFooter())

  /** How a field's cells render, as the report stores it in the field's `cellProperties` json. */
  final case class CellProperties(`type`: CellType)
  object CellProperties {
    given Decoder[CellProperties] = Decoder.forProduct1("type")(CellProperties.apply)
  }

  final case class DimGroup(name: FieldName, columnProperties: ColumnProperties = ColumnProperties(), properties: GroupProperties = GroupProperties())
  final case class DimField(name: FieldName, columnProperties: ColumnProperties = ColumnProperties(), cellProperties: Json = Json.obj())
  final case class DimSort(name: FieldName, ascending: Boolean = true)

  /** The styles of the rows of one CSS class: `style` for the whole row, `cells` per column. */
  final case class RowStyle(className: String, style: Map[String, String] = Map.empty, cells: List[Map[String, String]] = Nil)
  final case class StyleInfo(rows: List[RowStyle] = Nil)

  /** What a report selects from its dataset: the rows matching `filter`, grouped, sorted and with its fields. */
  final case class ReportRequest(groups: List[DimGroup] = Nil, fields: List[DimField] = Nil, sorts: List[DimSort] = Nil, filter: Option[Document] = None) {
    def fieldNames: List[FieldName] = fields.map(_.name)
    def groupNames: List[FieldName] = groups.map(_.name)
    def sortFields: List[FieldName] = sorts.map(_.name)
  }
}

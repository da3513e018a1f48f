package ambience.adhocreport.`export`

import ambience.adhocreport.Model.{DimField, DimGroup, Layout, StyleInfo, TableProperties}
import com.elixirtech.coredata.Data

object ExportXlsx {

  /** What the XLSX export of a report needs besides the rendered tree: its layout, columns and styles. */
  final case class Context(
    layout: Layout,
    schema: Data.Schema,
    groups: List[DimGroup],
    fields: List[DimField],
    tableProperties: TableProperties = TableProperties(),
    styleInfo: StyleInfo = StyleInfo())
}

package workflow.management

import com.elixirtech.jquery.{Div, I18N}
import io.circe.Json
import org.querki.jquery.JQuery

/** The workflow's name and the database, collection and chainset it uses: a text field each. */
class PropertiesPanel(wf: Workflow) {
  val div = Div("properties")

  val name       = field("UI.Name", wf.name)
  val database   = field("Workflow.Database", wf.database)
  val collection = field("Workflow.Collection", wf.collection)
  val chainset   = field("Workflow.Chainset", wf.chainsetId)

  /** Whether the database definitions have arrived. */
  var hasLoaded = false

  /** The database definitions arrive: their names are offered for the database field. */
  def loaded(databases: List[String]): Unit = {
    val list = new JQuery("datalist").attr("id", "databases").appendTo(div)
    databases.foreach(d => new JQuery("option").attr("value", d).appendTo(list))
    database.attr("list", "databases")
    hasLoaded = true
  }

  def appendTo(parent: JQuery): this.type = { div.appendTo(parent); this }

  /** The JSON with the fields' values. */
  def save(json: Json): Json =
    json.mapObject(o => List("name" -> name, "database" -> database, "collection" -> collection, "chainsetId" -> chainset)
      .foldLeft(o) { case (o, (k, f)) => o.add(k, Json.fromString(f.`val`())) })

  private def field(label: String, value: Option[String]): JQuery = {
    val row = Div("field").appendTo(div)
    Div("label").text(I18N.lookup(label)).appendTo(row)
    new JQuery("input").attr("type", "text").`val`(value.getOrElse("")).appendTo(row)
  }
}

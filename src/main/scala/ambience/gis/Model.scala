package ambience.gis

import io.circe.Json

/** What the GIS explorers and their map providers share. */
object Model {
  type ProviderId   = String
  type ExplorerId   = String
  type ExplorerName = String

  object ProviderId {
    def apply(id: String): ProviderId = id
  }

  /** The dataset an explorer shows: its name and subset. */
  final case class DatasetId(name: String, subset: String)

  /** A provider's migration of a stored explorer: whether it changed, and the explorer as it now is. */
  final case class MigrationResult(updated: Boolean, json: Json)

  val EmptyArray: Json = Json.arr()

  /** An explorer's id, the "_id" of its JSON. */
  object IdLens {
    def getOption(json: Json): Option[ExplorerId] = json.hcursor.get[String]("_id").toOption
  }
}

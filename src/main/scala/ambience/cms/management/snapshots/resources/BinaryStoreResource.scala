package ambience.cms.management.snapshots.resources

import com.elixirtech.json.JsonLens
import io.circe.Json

enum ResourceType {
  case Image, CSS, JS
}

/**
 * A resource a page uses, as the CMS resource list gives it (store, category, name and
 * storeCategoryName), found at lens in the JSON that names it.
 */
final case class BinaryStoreResource(resourceType: ResourceType, json: Json, lens: JsonLens = JsonLens.root) {
  private def field(name: String): String = lens.selectDynamic(name).string.getOption(json).getOrElse("")

  /** The binary store the resource's content is kept in. */
  def store: String = field("store")

  /** The name its CMS resource record is found by. */
  def asStringIdentifier: String = field("storeCategoryName")

  /** Where it sits in a site. */
  def asPath: String = s"$store/${field("category")}/${field("name")}"
}

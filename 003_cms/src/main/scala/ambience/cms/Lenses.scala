package ambience.cms

import com.elixirtech.json.JsonLens.root

/** The fields of CMS documents (pages, templates, resources) as read from their JSON. */
object Lenses {
  val _Id   = root._id.string
  val Name  = root.name.string
  val Group = root.group.string
}

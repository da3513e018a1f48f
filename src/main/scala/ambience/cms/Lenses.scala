package ambience.cms

import com.elixirtech.json.JsonLens.root

/** The fields of CMS documents (pages, templates, resources) as read from their JSON. */
object Lenses {
  val _Id   = root._id.string
  val Name  = root.name.string
  val Group = root.group.string

  val Template       = root.template.string
  val UrlMapping     = root.urlMapping.string
  val UrlPageName    = root.urlPageName.string
  val ContentVersion = root.contentVersion.int
  val ContentId      = root.contentId.string

  // the designer's content of a page or template: its items and the index the next item takes
  val Items     = root.content.items.arr
  val NextIndex = root.content.nextIndex.int

  // an item's index, type and the index of the item it sits in; the root item's CSS and JS resources
  val Index    = root.index.int
  val ItemType = root.itemType.string
  val Parent   = root.parent.int
  val CSS      = root.css
  val JS       = root.js
}

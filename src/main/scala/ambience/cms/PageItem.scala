package ambience.cms

import io.circe.Json

/** One item of a page or template: its index, its type, the item it sits in (none for the root), its JSON. */
final case class PageItem(index: Int, itemType: String, parent: Option[Int], json: Json) {

  /** The same item at another index and parent, its JSON changed to match. */
  def moved(newIndex: Int, newParent: Option[Int]): PageItem =
    PageItem(newIndex, itemType, newParent, json.mapObject { o =>
      newParent.fold(o.remove("parent"))(p => o.add("parent", Json.fromInt(p))).add("index", Json.fromInt(newIndex))
    })
}

object PageItem {
  def load(json: Json): Either[String, PageItem] = for {
    index    <- Lenses.Index.getOption(json).toRight(s"item without index: ${json.noSpaces}")
    itemType <- Lenses.ItemType.getOption(json).toRight(s"item without itemType: ${json.noSpaces}")
  } yield PageItem(index, itemType, Lenses.Parent.getOption(json), json)
}

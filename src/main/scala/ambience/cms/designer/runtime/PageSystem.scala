package ambience.cms.designer.runtime

import ambience.cms.{Lenses, PageItem}
import cats.implicits._
import io.circe.Json

/** The items of a page or template as the designer builds them, and the index the next item takes. */
final case class PageSystem(id: String, items: List[PageItem], nextIndex: Int) {

  /** The item all the others sit in. */
  def root: Option[PageItem] = items.find(_.parent.isEmpty)
}

object PageSystem {

  /** Reads the items of a page or template document's content; without a nextIndex, it follows the highest index. */
  def load(id: String, json: Json): Either[String, PageSystem] = for {
    list  <- Lenses.Items.getOption(json).toRight("no content items")
    items <- list.toList.traverse(PageItem.load)
  } yield PageSystem(id, items, Lenses.NextIndex.getOption(json).getOrElse(items.map(_.index).maxOption.fold(0)(_ + 1)))
}

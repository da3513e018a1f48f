package ambience.cms.management

import ambience.cms.designer.runtime.PageSystem

object PageSystemAugmenter {

  /**
   * The page with its template's items added: the template's root is the page's root, and the other
   * template items take indexes from the page's nextIndex on.
   */
  def augment(page: PageSystem, templateOpt: Option[PageSystem]): PageSystem = templateOpt.fold(page) { template =>
    val templateRoot = template.root.map(_.index)
    def shifted(index: Int): Int =
      if (templateRoot.contains(index)) page.root.fold(index + page.nextIndex)(_.index) else index + page.nextIndex
    val added = template.items.filterNot(i => templateRoot.contains(i.index)).map(i => i.moved(shifted(i.index), i.parent.map(shifted)))
    page.copy(items = page.items ++ added, nextIndex = page.nextIndex + template.nextIndex)
  }
}

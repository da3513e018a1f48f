/*
 * Gathers the binary-store resources a merged page system refers to (script and style links from
 * the page root and its template root, plus images from page items) and loads their bytes as zip
 * entries. getPageResources joins the root and image lists, and fetchResourceZipItemList resolves
 * each entry through getResource. Each lookup returns an option, so a resource that cannot be
 * found is left out of the result rather than failing the whole task.
 */
package ambience.cms.management

import _root_.io.circe._
import ambience.api.BinaryStore
import ambience.cms.Util._
import ambience.cms.{Lenses, PageItem}
import ambience.cms.db.CMSResourcesDB
import ambience.cms.designer.runtime.item.{Column, Image, TextImage, TogglePanel}
import ambience.cms.management.snapshots.resources.{BinaryStoreResource, ResourceType}
import ambience.module.UserDB.User
import cats.data.OptionT
import com.elixirtech.arch.Elixir
import com.elixirtech.json.JsonLens
import monix.eval.Task

object PageResourceHelper {

  def getPageResources(info: MergedPageSystemInfo): List[BinaryStoreResource] = {
    getPageRootResources(info) ++ getPageImageResources(info)
  }

  def getPageRootResources(info: MergedPageSystemInfo): List[BinaryStoreResource] =
    info.pageSystem.root match {
      case Some(root) ⇒
        val templateSystemOpt = info.templateOpt
        // Scripts come before styles, and within each kind the template's links come before the
        // page's own, so the template's resources are listed first.
        jsResources(root, templateSystemOpt.flatMap(_.root)) ++ cssResources(root, templateSystemOpt.flatMap(_.root))
      case None ⇒ Nil
    }

  def getPageImageResources(info: MergedPageSystemInfo): List[BinaryStoreResource] = {
    val items = info.pageSystem.items
    // Image items are described by their whole JSON, TextImage and Column items by their image
    // field, and each TogglePanel item gives two entries, one for image1 and one for image2.
    items.filter(_.itemType == Image.itemType).map(it ⇒ BinaryStoreResource(ResourceType.Image, it.json)) ++
      items.filter(it ⇒ it.itemType == TextImage.itemType || it.itemType == Column.itemType)
        .map(it ⇒ BinaryStoreResource(ResourceType.Image, it.json, JsonLens.root.image)) ++
      items.filter(_.itemType == TogglePanel.itemType).flatMap(it ⇒
        List(
          BinaryStoreResource(ResourceType.Image, it.json, JsonLens.root.image1),
          BinaryStoreResource(ResourceType.Image, it.json, JsonLens.root.image2)
        )
      )
  }

  def fetchResourceZipItemList(user: User, groupUrlPrefix: String, list: List[BinaryStoreResource]): Task[List[ZipItem]] = {
    // With prefix "grp" and path "img/a.png" the name passed to fixURLSlashes is "grp/img/a.png";
    // an empty prefix leaves the path as it is.
    def toName(path: String): String = fixURLSlashes(if (groupUrlPrefix.nonEmpty) groupUrlPrefix + "/" + path else s"$path")
    val tasks =
      list.map(
        r ⇒ getResource(user, r.store, r.asStringIdentifier).map(_.map(bytes ⇒ ZipItem(toName(r.asPath), bytes)))
      )
    // Task.sequence keeps the input order, and flattening drops each resource whose lookup
    // returned None.
    Task.sequence(tasks).map(_.flatten)
  }

  def getResource(user: User, store: String, storeCategoryName: String): Task[Option[Array[Byte]]] = {
    val resourcesDB = Elixir.get[CMSResourcesDB]
    val res = for {
      // The three steps run in order and stop at the first None: no record for the name, no
      // content id in the record, or no content in the store.
      json ← OptionT(resourcesDB.getResourcesByStoreCategoryName(user, storeCategoryName))
      contentId ← OptionT(Task.now(Lenses.ContentId.getOption(json)))
      bytes ← OptionT(resourcesDB.getContentFromBinaryStore(BinaryStore.LocationId(store), BinaryStore.ContentId(contentId)))
    } yield bytes
    res.value
  }

  def cssResources(pi: PageItem, templateOpt: Option[PageItem]): List[BinaryStoreResource] = {
    def doLinks(json: Json): List[BinaryStoreResource] =
      Lenses.CSS.arr.getOption(json).getOrElse(Vector.empty).toList.map(j => BinaryStoreResource(ResourceType.CSS, j))
    templateOpt.map(t => doLinks(t.json)).getOrElse(Nil) ++ doLinks(pi.json)
  }

  def jsResources(pi: PageItem, templateOpt: Option[PageItem]): List[BinaryStoreResource] = {
    def doJs(json: Json): List[BinaryStoreResource] =
      Lenses.JS.arr.getOption(json).getOrElse(Vector.empty).toList.map(j => BinaryStoreResource(ResourceType.JS, j))
    templateOpt.map(t ⇒ doJs(t.json)).getOrElse(Nil) ++ doJs(pi.json)
  }
}

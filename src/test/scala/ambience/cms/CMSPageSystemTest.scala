/*
 * Tests how page JSON is merged with its template and how a merged page's resources are listed and
 * zipped. Pages and templates are built as JSON strings by small helpers. Merging needs no server;
 * only fetching the zip contents uses the binary store and the CMSResources collection.
 */
package ambience.cms

import ambience.TestEnv._
import ambience.api.BinaryStore
import ambience.api.BinaryStore.LocationId
import ambience.cms.management.{PageResourceHelper, PageSystemInfoHelper}
import ambience.cms.management.snapshots.resources.ResourceType
import ambience.module.UserDB.User
import com.elixirtech.arch.Elixir
import io.circe.parser.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.collection.immutable.Document

class CMSPageSystemTest {
  /**
   * Builds a resource reference in store "zip" and category "res", whose storeCategoryName is
   * "zip/res/<name>".
   */
  private def res(name: String) = s"""{"store": "zip", "category": "res", "name": "$name", "storeCategoryName": "zip/res/$name"}"""
  /**
   * Every item after index 0 gets parent 0, and `more` is appended raw, so it must start with a
   * comma; item(1, "Image") gives {"index": 1, "itemType": "Image", "parent": 0}.
   */
  private def item(index: Int, itemType: String, more: String = "") =
    s"""{"index": $index, "itemType": "$itemType"${if (index > 0) ", \"parent\": 0" else ""}$more}"""
  /**
   * Builds a page or template whose content has the given nextIndex and items.
   */
  private def doc(id: String, name: String, version: Int, template: String, next: Int, items: String*) =
    parse(s"""{"_id": "$id", "name": "$name", "contentVersion": $version, "urlMapping": "/m", "urlPageName": "$name",
      "template": "$template", "content": {"nextIndex": $next, "items": [${items.mkString(",")}]}}""").toOption.get

  /**
   * The template's Image item has its resource fields inlined into the item itself: replaceFirst
   * turns the reference's opening brace into a comma, and dropRight removes its closing brace.
   */
  private val template = doc("t", "T", 1, "", 2, item(0, "Root", s""", "css": [${res("t.css")}], "js": [${res("t.js")}]"""),
    item(1, "Image", res("logo.png").replaceFirst("\\{", ",").dropRight(1)))
  /**
   * Version 2 of page "A", using template "T", with resources in a CSS list, a single image field
   * and a pair of image fields.
   */
  private val pageA = doc("a2", "A", 2, "T", 3, item(0, "Root", s""", "css": [${res("a.css")}]"""),
    item(1, "TextImage", s""", "image": ${res("ti.png")}"""), item(2, "TogglePanel", s""", "image1": ${res("on.png")}, "image2": ${res("off.png")}"""))
  /**
   * Page B names a template that does not exist, so it must merge without one.
   */
  private val pageB = doc("b", "B", 1, "missing", 2, item(0, "Root"), item(1, "Column", s""", "image": ${res("col.png")}"""))
  /**
   * Version 1 of A is passed as well, so the merge has to pick the newest version. `.get` throws
   * if the merge returns Left.
   */
  private lazy val merged = PageSystemInfoHelper.getMergedPageInfoList(List(doc("a1", "A", 1, "T", 1, item(0, "Root")), pageA, pageB), List(template)).toOption.get

  @Test def pagesAreMergedWithTheLatestOfTheirTemplates(): Unit = {
    val (a, b) = (merged.find(_.pageInfo.name == "A").get, merged.find(_.pageInfo.name == "B").get)
    // Of A's two versions, the one with id a2 and contentVersion 2 is kept.
    assertEquals(("a2", Some(2)), (a.pageSystem.id, Lenses.ContentVersion.getOption(a.pageJson)))
    // The expected numbers fit the template's items being shifted by the page's nextIndex of 3:
    // the template's Image at index 1 becomes 4, and the template root is not copied.
    assertEquals(List((0, "Root", None), (1, "TextImage", Some(0)), (2, "TogglePanel", Some(0)), (4, "Image", Some(0))),
      a.pageSystem.items.map(i => (i.index, i.itemType, i.parent)))
    // The same shift gives a nextIndex of 3 + 2 = 5 after merging.
    assertEquals((5, Some("t")), (a.pageSystem.nextIndex, a.templateOpt.map(_.id)))
    // With no template found, B keeps only its own items.
    assertEquals((None, List("Root", "Column")), (b.templateOpt, b.pageSystem.items.map(_.itemType)))
    // Page x has an item without an index, so the whole merge fails and reports that page's id.
    val broken = PageSystemInfoHelper.getMergedPageInfoList(List(pageB, doc("x", "X", 1, "", 1, """{"itemType": "Root"}""")), Nil)
    assertTrue(broken.left.exists(_.startsWith("Can't load page id=x")))
  }

  @Test def pageResourcesAreListedAndZippedUnderTheGroupPrefix(): Unit = {
    val resources = PageResourceHelper.getPageResources(merged.find(_.pageInfo.name == "A").get)
    // The expected order is the template's JS and CSS, then the page's CSS, then the images in
    // template-then-page order.
    assertEquals(List(ResourceType.JS -> "t.js", ResourceType.CSS -> "t.css", ResourceType.CSS -> "a.css", ResourceType.Image -> "logo.png",
      ResourceType.Image -> "ti.png", ResourceType.Image -> "on.png", ResourceType.Image -> "off.png"),
      resources.map(r => r.resourceType -> r.asStringIdentifier.stripPrefix("zip/res/")))
    // The server is needed from here on, for the binary store and the CMSResources collection.
    server
    // Content is stored for only two of the seven resources.
    List("t.css", "logo.png").foreach { name =>
      val id = run(Elixir.get[BinaryStore].write(LocationId("zip"), name.getBytes)).value
      run(collection("CMSResources").insertOneT(Document("storeCategoryName" -> s"zip/res/$name", "contentType" -> "x", "contentId" -> id)))
    }
    val zipped = run(PageResourceHelper.fetchResourceZipItemList(User("admin", "Admin", Nil, Nil), "/site/", resources))
    // Only the two resources with stored content are zipped, each named as the group prefix
    // followed by its storeCategoryName.
    assertEquals(List("/site/zip/res/t.css" -> "t.css", "/site/zip/res/logo.png" -> "logo.png"), zipped.map(z => z.name -> new String(z.bytes)))
  }
}

/*
 * Checks the CMS designer's read and write paths against the running test server. Rows go straight
 * into the CMSResources and CMSPages collections under random UUID keys, so repeated runs never
 * match each other's data. Assertions then go through CMSResourcesDB and CMSPagesDesignerMongoDB.
 * The page store is lazy and evaluates `server` first, so the server is started before
 * `Elixir.get[MongoDB]` is called.
 */
package ambience.cms

import java.util.UUID

import ambience.TestEnv._
import ambience.api.BinaryStore
import ambience.api.BinaryStore.{ContentId, LocationId}
import ambience.cms.db.CMSResourcesDB
import ambience.cms.designer.db.CMSPagesDesignerMongoDB
import ambience.module.UserDB.User
import com.elixirtech.arch.Elixir
import com.elixirtech.mongodb.MongoDB
import io.circe.Json
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

class CMSDesignerStoresTest {
  private val user  = User("admin", "Admin", List("admin"), Nil)
  private def key() = UUID.randomUUID.toString
  /**
   * Being lazy, this is built on first use only, and by then `server` has already been evaluated
   * inside the block.
   */
  private lazy val pages = { server; new CMSPagesDesignerMongoDB(Elixir.get[MongoDB]) }

  /**
   * The id is stored as both _id and uniqueKey, so a page's key is its id. Each call is a separate
   * version row, so several calls with one name but different `version` values model one page's
   * version history.
   */
  private def page(id: String, name: String, version: Int, group: String, enabled: Boolean = true) =
    run(collection("CMSPages").insertOneT(Document("_id" -> id, "uniqueKey" -> id, "name" -> name, "contentVersion" -> version, "group" -> group,
      "urlMapping" -> "/m", "urlPageName" -> name, "template" -> "t", "enabled" -> enabled)))

  /**
   * Reads the raw Mongo document, bypassing the designer store. `.get` throws when the id is
   * absent, so pass only ids this test inserted.
   */
  private def stored(id: String) = run(collection("CMSPages").findO(Filters.eq("_id", id)).firstOptionL).get

  @Test def resourcesByTypeAndNameWithTheirBytes(): Unit = {
    val db        = { server; Elixir.get[CMSResourcesDB] }
    val (t, scn)  = (s"text/${key()}", s"cms/css/${key()}")
    // Writes the stylesheet bytes to the binary store at location "cms" and keeps the returned
    // content id, so the resource row below can point at real content.
    val contentId = run(Elixir.get[BinaryStore].write(LocationId("cms"), "body{}".getBytes)).value
    run(collection("CMSResources").insertOneT(Document("storeCategoryName" -> scn, "store" -> "cms", "category" -> "css", "name" -> "site.css",
      "contentType" -> t, "contentId" -> contentId)))
    // This row has the same content type but no other fields. The assertion below expects exactly
    // one result, so the lookup leaves a row like this out.
    run(collection("CMSResources").insertOneT(Document("contentType" -> t)))
    val list = run(db.getResourcesByContentType(user, List(t))).asArray.get
    // Each returned object carries only these five keys; contentType and contentId are not part of
    // the listing.
    assertEquals(List(Set("_id", "storeCategoryName", "store", "category", "name")), list.toList.map(_.asObject.get.keys.toSet))
    assertEquals(Json.arr(), run(db.getResourcesByContentType(user, Nil)))
    assertEquals(None, run(db.getResourcesByStoreCategoryName(user, "cms/css/none")))
    // The lookup by store/category/name returns the whole row, which is why contentId can be read
    // here when the listing above omitted it.
    val found = run(db.getResourcesByStoreCategoryName(user, scn)).flatMap(_.hcursor.get[String]("contentId").toOption)
    assertEquals("body{}", new String(run(db.getContentFromBinaryStore(LocationId("cms"), ContentId(found.get))).get))
  }

  @Test def pagesLoadByIdByNameAndInTheirGroupsAndSites(): Unit = {
    // All seven values are fresh UUIDs: four page ids, plus the group id, the shared page name and
    // the site id.
    val List(a, b, c, d, g, name, site) = List.fill(7)(key())
    // Versions 1 and 2 of `name` are enabled, while version 3 (page c) is disabled; "other" is a
    // second page in the same group.
    page(a, name, 1, g); page(b, name, 2, g); page(c, name, 3, g, enabled = false); page(d, "other", 1, g)
    run(collection("CMSGroups").insertOneT(Document("_id" -> g, "name" -> "News", "urlPrefix" -> " /news ", "enabled" -> true)))
    run(collection("CMSSites").insertOneT(Document("_id" -> site, "name" -> "S", "urlPrefix" -> " /s ", "enabled" -> true)))
    run(collection("CMSSites").insertOneT(Document("_id" -> key(), "name" -> "Off", "urlPrefix" -> "/o", "enabled" -> false)))
    assertEquals(Right(Some(a)), run(pages.load(user, a)).map(Lenses._Id.getOption))
    // Page c exists but is disabled, so load reports it as not found, naming the id.
    assertEquals(Left(s"Page not found with id:$c"), run(pages.load(user, c)))
    // The highest version of `name` is 3, but it is disabled, so loading by name yields version 2.
    assertEquals(Right(Some(2)), run(pages.loadByName(user, name)).map(_.hcursor.get[Int]("contentVersion").toOption))
    val group = run(pages.loadGroups(user)).toOption.get.find(_.id == g).get
    // The stored prefix " /news " comes back trimmed to "/news".
    assertEquals(("News", "/news"), (group.name, group.urlPrefix))
    // Each name appears once in the group with its newest enabled version: `name` at 2, not at 3.
    assertEquals(Set(name -> 2, "other" -> 1), group.pages.map(p => p.name -> p.version).toSet)
    val sites = run(pages.loadSites(user)).toOption.get
    // The site's prefix is trimmed in the same way, and the disabled "Off" site is left out of the
    // list.
    assertTrue(sites.contains(Site(site, "S", "/s")) && !sites.exists(_.name == "Off"))
  }

  @Test def saveWritesContentOnlyToAPageTheUserCanLoad(): Unit = {
    val List(a, c) = List.fill(2)(key())
    page(a, key(), 1, "g"); page(c, key(), 1, "g", enabled = false)
    // The same content body is merged with each page's _id in turn, so both saves differ only in
    // their target.
    val content = Json.obj("content" -> Json.obj("nextIndex" -> Json.fromInt(2)))
    run(pages.save(user, content.deepMerge(Json.obj("_id" -> Json.fromString(a)))))
    run(pages.save(user, content.deepMerge(Json.obj("_id" -> Json.fromString(c)))))
    // The enabled page gets the content (nextIndex 2), and the save also stamps lastModified on
    // it.
    assertEquals((Some(2), true), (stored(a).get[BsonDocument]("content").map(_.getInt32("nextIndex").getValue), stored(a).contains("lastModified")))
    // The disabled page, which load refuses, gains no content field.
    assertEquals(None, stored(c).get("content"))
  }
}

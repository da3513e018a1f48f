/*
 * Exercises the CMS management module's page and template managers through the server. Saving a
 * page creates numbered versions, and listings are filtered per user and enriched with owner,
 * group and privilege names. Renaming a page or template is carried into hrefs, group start pages
 * and page template references. Pages can also be moved between groups or deleted by their owner.
 * The admin and guest users come from UserDB, and groups are inserted raw with owner "admin".
 */
package ambience.cms

import java.util.UUID

import ambience.TestEnv._
import ambience.cms.management.CMSManagementModule
import ambience.module.UserDB
import com.elixirtech.arch.{Elixir, LogMessage}
import io.circe.Json
import io.circe.parser.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.{BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

class CMSManagementTest {
  private lazy val module = { server; Elixir.get[CMSManagementModule] }
  private lazy val (pages, tmpls) = (module.pagesManager, module.templatesManager)
  /**
   * Destructures the two users fetched from UserDB. `.get` throws if either user is missing.
   */
  private lazy val List(admin, guest) = List("admin", "guest").map(id => run(Elixir.get[UserDB].getUser(id)).get)
  private def key() = UUID.randomUUID.toString
  private def js(s: String) = parse(s).toOption.get
  /**
   * Returns the field as a string, or None when it is absent or not a string.
   */
  private def str(j: Json, f: String) = j.hcursor.downField(f).as[String].toOption
  /**
   * `more` is spliced into the JSON right after the owner field, so it must begin with a comma, as
   * in `, "startPage": "p"`.
   */
  private def group(id: String, more: String = "") =
    run(collection("CMSGroups").insertOneT(Document(s"""{"_id": "$id", "name": "G$id", "urlPrefix": "/g", "owner": "admin" $more}""")))
  /**
   * Unwraps a successful save and throws on a Left, which makes an unexpected error fail the test.
   */
  private def added(r: Either[LogMessage, Json]) = r.toOption.get
  private def doc(cltn: String, id: String) = run(collection(cltn).findO(Filters.eq("_id", id)).firstOptionL).get

  @Test def pagesGetVersionsAndAreListedWithNamesPerUser(): Unit = {
    val List(g, n1, n2) = List.fill(3)(key())
    // The privilege is keyed by an ObjectId, and the page refers to it by the id's hex string.
    val priv = BsonObjectId()
    run(collection("Privileges").insertOneT(Document("_id" -> priv, "name" -> "page-edit")))
    // Giving the group's access roles to "guest" is what lets the guest see pages in this group
    // below.
    group(g, """, "access": {"roles": ["guest"]}""")
    val v1 = added(run(pages.save(admin, js(s"""{"name": "$n1", "group": "$g", "privilege": "${priv.getValue.toHexString}"}"""))))
    // A second save under the same name becomes version 2 of the same page.
    val v2 = added(run(pages.save(admin, js(s"""{"name": "$n1", "group": "$g"}"""))))
    // This group id matches no group document, so the listing below fills in empty strings for the
    // page's group name and group.
    run(pages.save(admin, js(s"""{"name": "$n2", "group": "nogroup"}""")))
    assertEquals(List(1, 2), List(v1, v2).map(_.hcursor.get[Int]("contentVersion").toOption.get))
    val ours = Set(Option(n1), Option(n2))
    val mine = run(pages.get(admin)).asArray.get.filter(p => ours(str(p, "name")))
    // The admin sees three of this test's rows, both versions of n1 plus n2, each with the owner
    // name "Admin".
    assertEquals((3, List(Some("Admin"))), (mine.size, mine.map(str(_, "ownerName")).distinct.toList))
    assertEquals(Map(Some(n1) -> (Some(s"G$g"), Some(g)), Some(n2) -> (Some(""), Some(""))),
      mine.map(p => str(p, "name") -> (str(p, "groupName"), str(p, "group"))).toMap)
    // The privilege hex id saved with version 1 is resolved to the privilege's name in the
    // listing.
    assertEquals(Some("page-edit"), str(mine.find(str(_, "_id") == str(v1, "_id")).get, "privilegeName"))
    // The guest sees both versions of n1 through the group's role access, but not n2, which is in
    // no real group.
    assertEquals(List(Some(n1), Some(n1)), run(pages.get(guest)).asArray.get.map(str(_, "name")).filter(ours).toList)
    // The export file name is built from the page name and version, so version 2 of n1 becomes
    // "<n1>-v2.cms-page.json".
    assertEquals(s"$n1-v2.cms-page.json", pages.filenameExtractor(v2))
  }

  @Test def renamedPageCarriesItsHREFsAndStartPageAlong(): Unit = {
    val List(g, a, a2, b, t) = List.fill(5)(key())
    // The group's start page names page a, so renaming a must also update this group field.
    group(g, s""", "startPage": "$a"""")
    val page = added(run(pages.save(admin, js(s"""{"name": "$a", "group": "$g", "content": {"v": 1}}"""))))
    val link = added(run(pages.save(admin, js(s"""{"name": "$b", "group": "$g", "content": {"items": [{"href": "$a"}]}}"""))))
    val tmpl = added(run(tmpls.save(admin, js(s"""{"name": "$t", "content": {"href": "$a"}}"""))))
    // The merged JSON keeps page a's _id but changes its name and content, which makes the save a
    // rename of the existing page.
    val renamed = page.deepMerge(js(s"""{"name": "$a2", "content": {"v": 2}}"""))
    // The guest cannot see the previous version, so its save is refused before anything is
    // written.
    assertEquals(Left(LogMessage.Error("old version not found")), run(pages.save(guest, renamed)))
    // Without a name, the body can't be decoded as page info.
    assertEquals(Left(LogMessage.Error("PageInfo encode failed")), run(pages.save(admin, js("""{"group": "x"}"""))))
    val v2 = added(run(pages.save(admin, renamed)))
    assertEquals((Some(a2), Some(2)), (str(v2, "name"), v2.hcursor.get[Int]("contentVersion").toOption))
    // The original version's document now also carries the new name, so every version of the page
    // is renamed.
    assertEquals(Some(a2), doc("CMSPages", str(page, "_id").get).get[BsonString]("name").map(_.getValue))
    assertEquals(Some(a2), doc("CMSGroups", g).get[BsonString]("startPage").map(_.getValue))
    // The link in another page's content and the link in a template both now point at the new
    // name.
    assertTrue(doc("CMSPages", str(link, "_id").get).toJson().contains(s""""href": "$a2""""))
    assertTrue(doc("CMSTemplates", str(tmpl, "_id").get).toJson().contains(s""""href": "$a2""""))
  }

  @Test def pagesMoveBetweenGroupsAndOnlyOwnPagesAreDeleted(): Unit = {
    val List(g1, g2, p) = List.fill(3)(key())
    // Group g1 names p as its start page, so moving p out of g1 has to clear that field.
    group(g1, s""", "startPage": "$p""""); group(g2)
    val mine   = added(run(pages.save(admin, js(s"""{"name": "$p", "group": "$g1"}"""))))
    val theirs = added(run(pages.save(guest, js(s"""{"name": "${key()}", "group": "$g1"}"""))))
    // A successful move returns LogMessage.None rather than an error.
    assertEquals(LogMessage.None, run(pages.updatePagesGroup(GroupId(g1), GroupId(g2), p)))
    assertEquals(Some(g2), doc("CMSPages", str(mine, "_id").get).get[BsonString]("group").map(_.getValue))
    // Once p leaves g1, g1's startPage field is removed entirely, not just emptied.
    assertEquals(None, doc("CMSGroups", g1).get("startPage"))
    val ids = Set(mine, theirs).map(str(_, "_id").get)
    // The guest asks to delete both pages and gets Right, but only the guest's own page is
    // removed, leaving the admin's one in place.
    assertEquals(Right(()), run(pages.deleteAll(guest, ids)))
    assertEquals(1, run(collection("CMSPages").findO(Filters.in("_id", ids.toSeq: _*)).toListL).size)
  }

  @Test def renamedTemplateIsRenamedOnItsPages(): Unit = {
    val List(t, t2) = List.fill(2)(key())
    val tmpl = added(run(tmpls.save(admin, js(s"""{"name": "$t", "content": {"v": 1}}"""))))
    // The page refers to the template by name, so the template rename below must reach this page's
    // template field.
    val page = added(run(pages.save(admin, js(s"""{"name": "${key()}", "group": "g", "template": "$t"}"""))))
    val renamed = tmpl.deepMerge(js(s"""{"name": "$t2"}"""))
    // A successful template save returns the body it was given.
    assertEquals(Right(renamed), run(tmpls.save(admin, renamed)))
    assertEquals(Some(t2), doc("CMSTemplates", str(tmpl, "_id").get).get[BsonString]("name").map(_.getValue))
    assertEquals(Some(t2), doc("CMSPages", str(page, "_id").get).get[BsonString]("template").map(_.getValue))
    assertEquals(List(Some(t2)), run(tmpls.getByNames(admin, Set(t2))).map(str(_, "name")))
    // A body without a name can't be decoded as template info.
    assertEquals(Left(LogMessage.Error("TemplateInfo encode failed")), run(tmpls.save(admin, js("""{"x": 1}"""))))
    // Update returns its input unchanged on success, for pages and for templates alike.
    assertEquals(Right(page), run(pages.update(admin, page)))
    assertEquals(Right(renamed), run(tmpls.update(admin, renamed)))
  }
}

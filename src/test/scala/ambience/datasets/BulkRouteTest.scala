/*
 * Drives the dataset bulk routes over HTTP: set-enabled, set-roles and set-workgroups. Each test
 * inserts three enabled datasets under fresh ObjectIds, posts a body that lists some of their ids
 * as hex strings, and then reads the raw documents back to see which ones changed.
 */
package ambience.datasets

import ambience.TestEnv._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

class BulkRouteTest {
  private val datasets = collection("Datasets")

  /**
   * Inserts three datasets with enabled set to true and returns their ids as hex strings, which is
   * the form the routes accept.
   */
  private def threeDatasets(): List[String] = List.fill(3) {
    val id = BsonObjectId()
    run(datasets.insertOneT(Document("_id" -> id, "enabled" -> true)))
    id.getValue.toHexString
  }

  /**
   * Turns the hex string back into an ObjectId, because the documents are keyed by ObjectId rather
   * than by string.
   */
  private def doc(id: String): Document = run(datasets.findO(Filters.eq("_id", BsonObjectId(id))).firstOptionL).get

  /**
   * Renders ids as a JSON array of strings; List("a", "b") becomes ["a","b"].
   */
  private def ids(list: List[String]) = list.map(id => s""""$id"""").mkString("[", ",", "]")

  @Test def setEnabledChangesOnlyTheNamedDatasets(): Unit = {
    val List(a, b, c) = threeDatasets()
    assertEquals((200, "OK"), post("/datasets/set-enabled", Some("admin"), s"""{"ids": ${ids(List(a, b))}, "b": false}"""))
    // Only the two named datasets are disabled, and c keeps its original true.
    assertEquals(List(false, false, true), List(a, b, c).map(doc(_).get[BsonBoolean]("enabled").get.getValue))
    assertTrue(doc(a).get[BsonDateTime]("lastModified").isDefined)
    // lastModified is stamped only on datasets the route changed.
    assertTrue(doc(c).get[BsonDateTime]("lastModified").isEmpty)
  }

  @Test def setRolesAndWorkgroupsReplaceTheirArrays(): Unit = {
    val List(a, b, _) = threeDatasets()
    assertEquals(200, post("/datasets/set-roles", Some("admin"), s"""{"ids": ${ids(List(a))}, "roles": ["r1", "r2"]}""")._1)
    assertEquals(200, post("/datasets/set-workgroups", Some("admin"), s"""{"ids": ${ids(List(a, b))}, "workgroups": ["w1"]}""")._1)
    // Roles are stored inside the access subdocument, while workgroups are a top-level array.
    val roles = doc(a).get[org.mongodb.scala.bson.BsonDocument]("access").get.getArray("roles")
    assertEquals(BsonArray.fromIterable(List(BsonString("r1"), BsonString("r2"))), roles)
    assertEquals(BsonArray.fromIterable(List(BsonString("w1"))), doc(b).get[BsonArray]("workgroups").get)
  }

  @Test def refusesBadBodiesAndUsersWithoutAccess(): Unit = {
    val List(a, _, _) = threeDatasets()
    // A body whose fields have the wrong shape or are missing gets 400, with a message naming the
    // request type that failed to parse.
    assertEquals((400, "Can't parse SetEnabled"), post("/datasets/set-enabled", Some("admin"), """{"ids": "x"}"""))
    assertEquals((400, "Can't parse SetRoles"), post("/datasets/set-roles", Some("admin"), """{"ids": []}"""))
    assertEquals(400, post("/datasets/set-workgroups", Some("admin"), "not json")._1)
    // The guest gets 403 and a request without a user gets 401; neither changes the dataset, as
    // the last check confirms.
    assertEquals(403, post("/datasets/set-enabled", Some("guest"), s"""{"ids": ${ids(List(a))}, "b": false}""")._1)
    assertEquals(401, post("/datasets/set-enabled", None, s"""{"ids": ${ids(List(a))}, "b": false}""")._1)
    assertEquals(true, doc(a).get[BsonBoolean]("enabled").get.getValue)
  }
}

/*
 * Tests create, read, update and delete for the lookup ConstantManager and RegExManager. The tests
 * add named entries, check which fields are kept and how the name-to-value listings look, then
 * update, delete and try to undelete.
 */
package ambience.lookup

import ambience.TestEnv._
import ambience.module.UserDB.User
import com.elixirtech.arch.{Elixir, LogMessage}
import constant.ConstantManager
import regex.RegExManager
import io.circe.Json
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class LookupTest {
  private val user = User("admin", "Admin", Nil, Nil)

  @Test def constants(): Unit = {
    server
    val cm = Elixir.get[ConstantManager]
    // The given _id "x" is replaced, "other" is dropped, and lastModified is added, as the two
    // assertions below show.
    val a = run(cm.add(user, BsonString("a"), Document("_id" -> "x", "name" -> "a", "jsonString" -> "[1]", "other" -> 1))).toOption.get
    // This jsonString does not parse, so constant b is left out of the listing and can't be found
    // by name.
    run(cm.add(user, BsonString("b"), Document("name" -> "b", "jsonString" -> "not json")))
    assertNotEquals(BsonString("x"), a("_id"))
    assertEquals(Set("_id", "name", "jsonString", "lastModified"), a.keySet)
    // The listing maps each name to its parsed jsonString, so "[1]" becomes an array.
    assertEquals(Json.obj("a" -> Json.arr(Json.fromInt(1))), run(cm.listConstants))
    assertEquals(None, run(cm.getByName("b")))
    val id = a[BsonString]("_id")
    // The update succeeds with LogMessage.None, and "other" is again not stored.
    assertEquals(LogMessage.None, run(cm.update(user, id, BsonString("a"), Document("name" -> "a", "jsonString" -> "2", "other" -> 1))))
    assertEquals(Some("a" -> Json.fromInt(2)), run(cm.getByName("a")))
    assertEquals(None, run(cm.get(id.getValue)).get.asObject.get("other"))
    assertEquals(LogMessage.None, run(cm.deleteByName(user, "b")))
    assertEquals(LogMessage.None, run(cm.delete(user, id.getValue)))
    assertEquals(Json.obj(), run(cm.listConstants))
    // Undelete is refused with an error after the delete.
    assertEquals(LogMessage.Error("Undelete not supported"), run(cm.undelete(user, id.getValue)))
  }

  @Test def regexs(): Unit = {
    server
    val rm = Elixir.get[RegExManager]
    // test1 is kept, while the unknown field x is dropped.
    val a = run(rm.add(user, BsonString("digits"), Document("name" -> "digits", "value" -> "\\d+", "test1" -> "12", "x" -> 1))).toOption.get
    run(rm.add(user, BsonString("word"), Document("name" -> "word", "value" -> "\\w+")))
    assertEquals(Set("_id", "name", "value", "test1", "lastModified"), a.keySet)
    // The regex listing maps each name to its raw pattern string.
    assertEquals(Json.obj("digits" -> Json.fromString("\\d+"), "word" -> Json.fromString("\\w+")), run(rm.listRegExs))
    val id = a[BsonString]("_id")
    run(rm.update(user, id, BsonString("digits"), Document("name" -> "digits", "value" -> "[0-9]+")))
    assertEquals(Some("digits" -> "[0-9]+"), run(rm.getByName("digits")))
    assertTrue(run(rm.get(id.getValue)).get.asObject.get("lastModified").isDefined)
    run(rm.deleteByName(user, "word"))
    assertEquals(Json.obj("digits" -> Json.fromString("[0-9]+")), run(rm.listRegExs))
    assertEquals(LogMessage.Error("Undelete not supported"), run(rm.undelete(user, id.getValue)))
  }
}

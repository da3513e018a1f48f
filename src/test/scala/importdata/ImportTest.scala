/*
 * Runs the CSV import end to end against MongoDB: each test analyses small CSV texts into import
 * settings, runs them through ImportRunner.run, then reads back the target collection in the
 * imports database, the ImportAudit results and the Datasets entries. Results come back one per
 * item in request order, and a failed item leaves the target as it was.
 */
package importdata

import ambience.TestEnv._
import ambience.importdata.ImportModel._
import com.elixirtech.arch.Elixir
import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.model.Filters

class ImportTest {
  import ImportFiles._

  /**
   * Any analysis result other than AnalysisSuccess throws a MatchError and fails the test; column
   * n becomes int32, hence the unquoted numbers in the expected documents.
   */
  private def item(id: String, csv: String, action: String, col: String, dataset: Option[String]) = {
    val AnalysisSuccess(fi, _, temp, fields) = analyse(s"$id.csv", csv.getBytes): @unchecked
    ItemImportSettings(id, s"item $id", fi, action, "imports", col, temp, dataset, fields.map(f => if (f.name == "n") f.copy(tpe = "int32") else f))
  }
  /**
   * Drops _id, which differs per run, and sorts so that read order doesn't matter.
   */
  private def target(col: String) = run(new RichMongoCollection(Elixir.get[MongoDB].client.getDatabase("imports").getCollection(col)).findO().toListL).map(d => (d - "_id").toJson).sorted
  private def audits(id: String) = run(collection("ImportAudit").findO(Filters.eq("importId", id)).toListL).map(_("result").asString.getValue)
  private def dataset(name: String) = run(collection("Datasets").findO(Filters.eq("name", name)).toListL).map(d => List("database", "collection").map(d(_).asString.getValue))

  @Test def appendsThenOverwritesTransformingEachDocument(): Unit = {
    val a = item("a1", "n,s\n1,x\n2,y\n", "append", "people", Some("People"))
    val o = item("o1", "n,s\n3,z\n", "overwrite", "people", Some("People"))
    assertEquals(List(ImportSuccess(a, 2)), run(ImportRunner.run(user, ItemImportRequest(List(a)))))
    assertEquals(List("""{"n": 1, "s": "x"}""", """{"n": 2, "s": "y"}"""), target("people"))
    assertEquals(List(ImportSuccess(o, 1)), run(ImportRunner.run(user, ItemImportRequest(List(o)))))
    assertEquals(List("""{"n": 3, "s": "z"}"""), target("people"))
    assertEquals(List(List("imports", "people")), dataset("People"))
    assertEquals(List("success"), audits("a1"))
  }

  @Test def failuresLeaveTheTargetAsItWas(): Unit = {
    val a = item("f1", "n,s\n1,x\n2,y\n", "append", "kept", Some("Kept"))
    val other = item("f2", "n\n5\n", "append", "other", Some("Other"))
    val clash = item("f3", "n\n9\n", "overwrite", "kept", Some("Other"))
    // f4 is a with only the id changed, so it shares a's temp collection; f3 names dataset Other,
    // which f2 creates earlier in this same request.
    val List(ok, _, dup, named) = run(ImportRunner.run(user, ItemImportRequest(List(a, other, a.copy(importId = "f4"), clash))))
    assertEquals(ImportSuccess(a, 2), ok)
    val ImportFailure(_, msg) = dup: @unchecked
    // The duplicate's failure message must name every row id in that shared temp collection.
    assertTrue(run(collection(a.tempCollection).findO().toListL).forall(d => msg.contains(d("_id").asObjectId.getValue.toHexString)), msg)
    assertEquals(ImportFailure(clash, "Dataset Other already exists"), named)
    assertEquals(List("""{"n": 1, "s": "x"}""", """{"n": 2, "s": "y"}"""), target("kept"))
    assertEquals(List("fail"), audits("f4"))
    assertEquals(List("fail"), audits("f3"))
  }
}

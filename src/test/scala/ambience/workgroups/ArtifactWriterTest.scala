/*
 * Tests that ArtifactWriter adds a workgroup id to the workgroups array of each named dataset,
 * refuses unknown dataset names, and that removeId takes one workgroup id out of every dataset.
 */
package ambience.workgroups

import ambience.TestEnv._
import ambience.arch.RUnit
import com.elixirtech.arch.{Elixir, LogMessage}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.BsonArray
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.equal
import scala.jdk.CollectionConverters._

class ArtifactWriterTest {
  @Test def runAndRemoveId(): Unit = {
    val datasets = collection("Datasets")
    val names = List("wa", "wb", "wc")
    names.foreach(n => run(datasets.insertOneT(Document("name" -> n))))
    // Re-reads each dataset's workgroups, treating a missing array as empty.
    def groups = names.map(n => run(datasets.findO(equal("name", n)).firstOptionL).get.get[BsonArray]("workgroups")
      .fold(Nil)(_.getValues.asScala.toList.map(_.asString.getValue)))
    val writer = Elixir.get[ArtifactWriter]
    assertEquals(RUnit, run(writer.run("w1", ArtifactList(List(ArtifactName("wa"), ArtifactName("wb"))))))
    assertEquals(RUnit, run(writer.run("w2", ArtifactList(List(ArtifactName("wa"))))))
    // w2 is appended after w1 on wa, wb holds only w1, and wc was never named.
    assertEquals(List(List("w1", "w2"), List("w1"), Nil), groups)
    // An unknown dataset name fails with an error naming it.
    assertEquals(Left(LogMessage.Error("No dataset named wz")), run(writer.run("w3", ArtifactList(List(ArtifactName("wz"))))))
    assertEquals(RUnit, run(writer.removeId("w1")))
    assertEquals(List(List("w2"), Nil, Nil), groups)
  }
}

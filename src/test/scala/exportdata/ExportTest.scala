/*
 * Tests the CSV, JSON and XLSX exporters, each of which runs an aggregation pipeline over the
 * exportSrc collection and writes the result to a file. The tests check the header, the formatting
 * of each value type, the XLSX sheet split, and how a failing pipeline is reported.
 */
package exportdata

import java.nio.file.Files

import scala.jdk.CollectionConverters._

import ambience.TestEnv._
import ambience.exportdata.ExportInfo
import com.elixirtech.coredata.Data.{Field, Schema, StringType}
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.{BsonArray, BsonDateTime}
import org.mongodb.scala.bson.collection.immutable.Document

class ExportTest {
  private val src = collection("exportSrc")
  // Seeds the three documents only while the collection is empty, so building the test class again
  // does not insert them twice.
  if (run(src.findO().toListL).isEmpty) List(
    Document("_id" -> 1, "s" -> "a", "n" -> 2, "b" -> true, "t" -> BsonDateTime(1000), "o" -> Document("x" -> 7), "arr" -> BsonArray(1, 2)),
    Document("_id" -> 2, "s" -> "b"),
    Document("_id" -> 3, "s" -> "c", "n" -> 1.5)).foreach(d => run(src.insertOneT(d)))
  /**
   * "o.x" reads a nested field, while "o" and "arr" take whole values, which shows how objects and
   * arrays are formatted.
   */
  private val cols   = List("s", "n", "b", "t", "o.x", "o", "arr")
  private val sorted = ExportInfo("e1", "ambience", "exportSrc", List(Document("$sort" -> Document("_id" -> 1))))
  /**
   * The unknown stage makes the aggregation fail.
   */
  private val bad    = sorted.copy(pipeline = List(Document("$bogus" -> 1)))

  @Test def csvHasHeaderThenFormattedRows(): Unit = {
    val info = run(new ExportCSV("u", Schema(cols.map(Field(_, StringType))), cols).run(sorted)).toOption.get
    // Missing fields give empty cells. The date prints in ISO form, and the object is written as
    // JSON with its quotes doubled inside a quoted CSV cell.
    assertEquals(List("s,n,b,t,o.x,o,arr", """a,2,true,1970-01-01T00:00:01Z,7,"{""x"": 7}","[1,2]"""", "b,,,,,,", "c,1.5,,,,,"),
      Files.readAllLines(info.path).asScala.toList)
  }

  @Test def jsonWritesOneLinePerDocumentAfterDiscard(): Unit = {
    // The discard function removes _id from every document before it is written, one JSON document
    // per line.
    val info = run(new ExportJSON("u", _ - "_id").run(sorted)).toOption.get
    assertEquals(run(src.findO().toListL).map(_ - "_id"), Files.readAllLines(info.path).asScala.toList.map(Document(_)))
  }

  @Test def xlsxTypesCellsAndStartsASheetPastTheLimit(): Unit = {
    // With ROW_LIMIT at 2, the three rows fill the first sheet and start a second one.
    // "Sales:2024" is stored with its colon replaced by a space.
    val info = run(new ExportXLSX("u", "Sales:2024", Schema(cols.map(Field(_, StringType))), cols) { override val ROW_LIMIT = 2 }.run(sorted)).toOption.get
    val wb   = new XSSFWorkbook(info.path.toFile)
    assertEquals(List("Sales 2024", "Sales 2024 1"), (0 until wb.getNumberOfSheets).map(wb.getSheetName).toList)
    def rows(i: Int) = wb.getSheetAt(i).asScala.toList.map(_.asScala.toList.map(_.toString))
    // Each sheet repeats the header. Numbers are read back as doubles ("2.0"), booleans as TRUE,
    // and objects and arrays as summaries.
    assertEquals(List(cols, List("a", "2.0", "TRUE", "1970-01-01T00:00:01Z", "7.0", "Object{1 fields}", "Array[2]"), List("b", "", "", "", "", "", "")), rows(0))
    assertEquals(List(cols, List("c", "1.5", "", "", "", "", "")), rows(1))
  }

  @Test def failingAggregateGivesLeft(): Unit = {
    assertTrue(run(new ExportCSV("u", Schema(cols.map(Field(_, StringType))), cols).run(bad)).isLeft)
    assertTrue(run(new ExportJSON("u", identity).run(bad)).isLeft)
    // XLSX reports a failing aggregation with this fixed message.
    assertEquals(Left("Error in ExportXLSX.run"), run(new ExportXLSX("u", "S", Schema(cols.map(Field(_, StringType))), cols).run(bad)))
  }
}

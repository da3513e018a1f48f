/*
 * Tests import type detection and file analysis. ImportFiles writes the bytes to a temp file,
 * detects the type (optionally with a password) and passes the result to AnalysisHandler. A
 * successful analysis loads the rows into a temp collection and returns the fields it inferred.
 * The tests cover CSV, JSON, BSON, XLSX (plain and encrypted), gzip-wrapped files and failure
 * cases.
 */
package importdata

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

import ambience.TestEnv._
import ambience.ie.ImportModule.FileImport
import ambience.importdata.ImportModel._
import ambience.module.UserDB.User
import com.elixirtech.arch.FileDataBytes
import com.elixirtech.gravity.Gravity.FileUploadItem
import importdata.ImportTypeDetector.{run => _, _}
import org.apache.poi.poifs.crypt.{EncryptionInfo, EncryptionMode}
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.bson.{BsonBinaryWriter, BsonDocument}
import org.bson.codecs.{BsonDocumentCodec, EncoderContext}
import org.bson.io.BasicOutputBuffer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object ImportFiles {
  val user = User("admin", "Admin", Nil, Nil)
  /**
   * Evaluating `server` first starts it before any import runs.
   */
  private val dir = { server; Files.createTempDirectory("imports") }

  /**
   * Writes the bytes under the given name, so a repeated name overwrites the earlier file.
   */
  def item(name: String, bytes: Array[Byte]) = FileUploadItem(name, FileDataBytes(Files.write(dir.resolve(name), bytes).toFile))

  /**
   * The same password is passed to type detection and to the analysis itself.
   */
  def analyse(name: String, bytes: Array[Byte], pw: Option[String] = None): FileAnalysisResult = {
    val it = item(name, bytes)
    run(AnalysisHandler.handleAnalysis(FileImport(user, it, detect(it, pw).importType), pw))
  }

  /**
   * Returns every document in the collection as JSON without its _id, for comparison with text.
   */
  def docs(col: String): List[String] = run(collection(col).findO().toListL).map(d => (d - "_id").toJson)
}

class AnalysisTest {
  import ImportFiles._

  private val csv = "a,b\n1,x\n2,y\n".getBytes
  private val xml = "<?xml version=\"1.0\"?><a/>".getBytes
  /**
   * Encodes each JSON string as a BSON document and joins them into one byte stream.
   */
  private def bson(json: String*) = json.toArray.flatMap { j =>
    val out = new BasicOutputBuffer()
    new BsonDocumentCodec().encode(new BsonBinaryWriter(out), BsonDocument.parse(j), EncoderContext.builder.build)
    out.toByteArray
  }
  private def gz(bytes: Array[Byte]) = { val b = new ByteArrayOutputStream; val g = new GZIPOutputStream(b); g.write(bytes); g.close(); b.toByteArray }
  /**
   * Builds one workbook twice: once as plain bytes and once encrypted with the password "pw" in
   * agile mode. Each sheet has a header row and a value row.
   */
  private val (xlsx, secret) = {
    val wb = new XSSFWorkbook()
    List("One" -> List("n" -> 1.5), "Two" -> List("t" -> "z")).foreach { case (sheet, cells) =>
      val s = wb.createSheet(sheet)
      cells.zipWithIndex.foreach { case ((h, v), i) =>
        s.createRow(0).createCell(i).setCellValue(h)
        v match { case d: Double => s.createRow(1).createCell(i).setCellValue(d); case t: String => s.createRow(1).createCell(i).setCellValue(t) }
      }
    }
    val plain = new ByteArrayOutputStream; wb.write(plain)
    val fs  = new POIFSFileSystem()
    val enc = new EncryptionInfo(EncryptionMode.agile).getEncryptor
    enc.confirmPassword("pw")
    val os = enc.getDataStream(fs); wb.write(os); os.close()
    val out = new ByteArrayOutputStream; fs.writeFilesystem(out)
    (plain.toByteArray, out.toByteArray)
  }

  @Test def detectsTypesAlsoInsideGzip(): Unit = {
    // JSON is detected either as lines or as an array, and BSON either as a document stream or as
    // one document with keys "0", "1". An encrypted XLSX without its password is XLSXCantDecrypt,
    // and XML, empty and arbitrary bytes are Unknown.
    val cases = List[(String, Array[Byte], Option[String], ImportType)](
      ("a.csv", csv, None, CSV), ("a.json", "{\"a\":1}\n{\"a\":2}".getBytes, None, JSON), ("b.json", """[{"a":1}]""".getBytes, None, JSON),
      ("a.bson", bson("""{"a":1}""", """{"a":2}"""), None, BSON), ("b.bson", bson("""{"0":{"a":1},"1":{"a":2}}"""), None, BSON),
      ("a.xlsx", xlsx, None, XLSX), ("p.xlsx", secret, None, XLSXCantDecrypt), ("q.xlsx", secret, Some("pw"), XLSX),
      ("a.xml", xml, None, Unknown), ("e.csv", Array[Byte](), None, Unknown),
      ("x.bin", Array[Byte](1, 2, 3, 4, 5, 6), None, Unknown),
      ("c.csv.gz", gz(csv), None, CSV), ("c.bson.gz", gz(bson("""{"a":1}""")), None, BSON), ("c.xlsx.gz", gz(xlsx), None, XLSX), ("rows.xml.gz", gz(xml), None, Unknown))
    // The name is passed as the assertion message, so a failure shows which case broke.
    cases.foreach { case (name, bytes, pw, tpe) => assertEquals(tpe, detect(item(name, bytes), pw).importType, name) }
  }

  @Test def analysesCsvJsonAndBsonIntoTempCollections(): Unit = {
    // The pattern match is partial, so @unchecked silences the warning. CSV values are stored as
    // strings, and an object_id _id field is added.
    val AnalysisSuccess(FileInfo("a.csv", "csv"), None, col, fields) = analyse("a.csv", csv): @unchecked
    assertEquals(List(Field("_id", "object_id"), Field("a", "string"), Field("b", "string")), fields)
    assertEquals(List("""{"a": "1", "b": "x"}""", """{"a": "2", "b": "y"}"""), docs(col))
    // A nested array inside the top-level array contributes its documents too, giving two rows
    // whose fields are inferred per type.
    val AnalysisSuccess(_, _, jcol, jfields) = analyse("j.json.gz", gz("""[{"a":1},[{"a":2.5,"b":true}]]""".getBytes)): @unchecked
    assertEquals(List("""{"a": 1}""", """{"a": 2.5, "b": true}"""), docs(jcol))
    assertEquals(List(Field("_id", "object_id"), Field("a", "int32"), Field("b", "boolean")), jfields)
    // Pretty-printed objects that follow each other across lines are read as separate documents.
    val AnalysisSuccess(_, _, pcol, _) = analyse("p.json", "{\n \"name\": \"Ann\"\n}\n{\n \"name\": \"Bob\"\n}".getBytes): @unchecked
    assertEquals(List("""{"name": "Ann"}""", """{"name": "Bob"}"""), docs(pcol))
    // A single BSON document keyed "0", "1" is unpacked into its two inner documents.
    val AnalysisSuccess(_, _, bcol, _) = analyse("b.bson", bson("""{"0":{"a":1},"1":{"a":2}}""")): @unchecked
    assertEquals(List("""{"a": 1}""", """{"a": 2}"""), docs(bcol))
  }

  @Test def analysesEachWorksheetFromItsOwnCollection(): Unit = {
    // Each worksheet gets its own collection, named with the sheet's suffix (s0, s1).
    val XLSXAnalysisSuccess(_, _, col, sheets) = analyse("s.xlsx", secret, Some("pw")): @unchecked
    assertEquals(List(XLSXSheet(SheetName("One", "s0"), List(Field("_id", "object_id"), Field("n", "double"))),
      XLSXSheet(SheetName("Two", "s1"), List(Field("_id", "object_id"), Field("t", "string")))), sheets)
    assertEquals(List("""{"n": 1.5}"""), docs(s"$col-s0"))
    assertEquals(List("""{"t": "z"}"""), docs(s"$col-s1"))
  }

  @Test def failsOnLockedXlsxAndDuplicateIdsAndRefusesOtherExtensions(): Unit = {
    // Without the password, analysis fails with this message.
    assertEquals(AnalysisFailure(FileInfo("p.xlsx", "xlsx"), "Valid Password Required"), analyse("p.xlsx", secret))
    // Two rows with the same _id make analysis fail.
    assertTrue(analyse("d.csv", "_id,a\n1,x\n1,y\n".getBytes).isInstanceOf[AnalysisFailure])
    // A broken JSON line makes analysis fail.
    assertTrue(analyse("l.json", "{\"n\":1}\n{\"n\":2\n{\"n\":3}".getBytes).isInstanceOf[AnalysisFailure])
    // The ".txt" extension is refused even though the content is CSV.
    assertEquals(UnsupportedFileType(FileInfo("a.txt", "csv")), analyse("a.txt", csv))
  }
}

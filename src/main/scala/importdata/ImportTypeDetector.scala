/*
 * Guesses an upload's import format (CSV, JSON, BSON or XLSX) by probing its content. detect first
 * rejects content whose head looks like XML. If GzipHelper yields an unzipped temporary file,
 * detect probes that file and deletes it afterwards; otherwise it probes the upload itself. run
 * orders the probes by file extension and keeps the first that returns Some. The XML, JSON and CSV
 * probes read only a head of bytes through getHeadBytes, while the XLSX probe opens a workbook and
 * the BSON probe reads every byte.
 */
package importdata

import java.io.{ByteArrayInputStream, _}
import java.nio.charset.{MalformedInputException, UnmappableCharacterException}

import ambience.ie.FileUploadUtil
import com.elixirtech.arch.{LoggingHelper2, _}
import com.elixirtech.gravity.Gravity.FileUploadItem
import importdata.store.BSONStore
import org.apache.commons.csv.CSVFormat
import org.apache.commons.io.input.BOMInputStream
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException

import scala.jdk.CollectionConverters._

//==============================================================================

object ImportTypeDetector extends LoggingHelper2 {

  //============================================================================

  //============================================================================

  case object CSV extends ImportType {
    override def toString = "csv"
  }

  //============================================================================

  case object JSON extends ImportType {
    override def toString = "json"
  }

  //============================================================================

  case object BSON extends ImportType {
    override def toString = "bson"
  }

  //============================================================================

  case object XLSX extends ImportType {
    override def toString = "xlsx"
  }

  /**
   * Prints as "xlsx", the same as XLSX, so only the object itself tells an unreadable or encrypted
   * workbook apart from a readable one.
   */
  case object XLSXCantDecrypt extends ImportType {
    override def toString = "xlsx"
  }

  //============================================================================

  case object Unknown extends ImportType {
    override def toString = "unknown"
  }

  //============================================================================

  /**
   * Given a file, this object will attempt to determine to infer its import type
   */

  def detect(file: FileUploadItem,
             password: Option[String]): ImportTypeInfo = {
    // This runs on the raw upload; the gzip branch runs it again on the gunzipped file.
    if (testImportTypeInvalid(file))
      ImportTypeInfo(Unknown)
    else {
      GzipHelper.unzipIfNecessary(file) match {
        case Some(gunzipPath) => try {
          val newFile = file.copy(data = FileDataBytes(gunzipPath.toFile))
          // XML-looking content found inside the gzip gives Unknown without running any probe.
          ImportTypeInfo(if (testImportTypeInvalid(newFile)) Unknown else run(newFile, password) match {
            case Some(x) => x
            case None => testBSON(newFile).getOrElse(Unknown)
          })
        } finally {
          log.info(s"reclaiming $gunzipPath")
          // The delete sits in finally, so the temporary file is removed even when a probe throws;
          // its Boolean result is ignored.
          gunzipPath.toFile.delete()
        }

        // Reached when GzipHelper returns None, so the original upload is probed directly.
        case _ => ImportTypeInfo(run(file, password) getOrElse Unknown)
      }
    }
  }

  //============================================================================

  def run(file: FileUploadItem, password: Option[String]): Option[ImportType] = {
    // orElse evaluates its argument lazily, so each later probe runs only when the earlier ones
    // returned None. For "a.bson" BSON is tried first. For "a.xlsx" XLSX is tried first. Any other
    // name runs JSON, CSV, XLSX, BSON. endsWith is case-sensitive, so "A.XLSX" takes the default
    // order.
    file.filename match {
      case x if x.endsWith(".bson") => {
        testBSON(file) orElse
        testJSON(file) orElse
        testCSV(file) orElse
        testXLSX(file, password)
      }
      case x if x.endsWith(".xlsx") => {
        testXLSX(file, password) orElse
        testJSON(file) orElse
        testCSV(file) orElse
        testBSON(file)
      }
      case _ => {
        testJSON(file) orElse
        testCSV(file) orElse
        testXLSX(file, password) orElse
        testBSON(file)
      }
    }
  }

  //============================================================================

  object InvalidImportTypeTests {
    val XMLSTART = "<?xml"
    val DOCTYPESTART = "<!DOCTYPE"
    val testList = List(XMLSTART, DOCTYPESTART)
  }

  //============================================================================

  // Files whose head looks like XML are rejected as an invalid import type
  def testImportTypeInvalid(file: FileUploadItem): Boolean = {
    import ImportTypeDetector.InvalidImportTypeTests._
    log.info("Test for ImportType Invalid")
    try {
      // The head is trimmed before matching, so "  <?xml" is still rejected.
      val head = (new String(getHeadBytes(file, 100), "UTF-8")).trim
      testList.exists(head.startsWith(_))
    } catch {
      case e : MalformedInputException => false
      case e : UnmappableCharacterException => false
      // Any other failure, such as an unreadable file, counts as invalid, and detect then returns
      // Unknown.
      case e : Exception => {
        log.info("Test for ImportType Invalid failed " + e.getMessage)
        true
      }
    }
  }

  //============================================================================

  def testCSV(file: FileUploadItem): Option[ImportType] = {
    log.info("Test for CSV")
    // Only the first 102400 bytes are parsed. The BOM wrapper strips a leading byte-order mark so
    // it does not become part of the first header name.
    val bais = new ByteArrayInputStream(getHeadBytes(file, 102400))
    val bis = BOMInputStream.Builder().setInputStream(bais).get
    val in = new InputStreamReader(new BufferedInputStream(bis), "UTF-8")
    try {
      val csvFormat = CSVFormat.Builder.create(CSVFormat.RFC4180)
                              .setHeader()
                              .setSkipHeaderRecord(true)
                              .setIgnoreSurroundingSpaces(true)
                              .build
      val parser = csvFormat.parse(in)

      // setHeader() with no names makes the parser take the first record as the header, so only
      // that record has to parse.
      val headers = parser.getHeaderMap.asScala.keys.toList
      if (headers.isEmpty) {
        log.info("CSV header empty")
        None
      } else if (headers.exists(badCSVChars)) {
        log.info("CSV header contains bad characters, probably not real CSV")
        None
      } else
        Some(CSV)
    } catch {
      case e: Exception => {
        log.info("Test for CSV failed " + e.getMessage)
        None
      }
    } finally {
      in.close()
    }
  }

  //============================================================================

  def badCSVChars(s: String): Boolean = {
    // Whitespace is removed first, so only non-whitespace control characters below code 32 count
    // as bad.
    s.filterNot(_.isWhitespace).exists(_ < 32)
  }

  //============================================================================

  def testJSON(file: FileUploadItem): Option[ImportType] = {
    log.info("Test for JSON")
    // The head is not trimmed, so content with leading whitespace before "{" is not recognised.
    val head = new String(getHeadBytes(file,100), "UTF-8")

    if (testJsonStart(head))
      Some(JSON)
    else
      None
  }

  // Skips leading '[' characters and expects an object to start
  @scala.annotation.tailrec
  def testJsonStart(head: String): Boolean = {
    // For example "[[{" becomes "[{", then "{", which gives true. "[1]" and "" give false.
    if (head.startsWith("{"))
      true
    else if (!head.startsWith("["))
      false
    else
      testJsonStart(head.substring(1))
  }

  //============================================================================
  /**
   * Only the XLSX version of Excel is recognised.
   */

  def testXLSX(file: FileUploadItem, password: Option[String]): Option[ImportType] = {
    log.info("Test for XLSX")
    FileUploadUtil.withFile(file) { xlsx =>
      try {
        // This is just to see if we can instantiate a SpreadSheet
        val wb = Util.openXLSXWorkbook(xlsx, password)
        try {
          // This is to make sure we have at least one sheet in it.
          if (wb.getNumberOfSheets < 1)
            throw new IllegalArgumentException("No XLSX sheets found")

          // This to see if we can open and read the first sheet
          wb.getSheetAt(0)
        } finally wb.close()

        Some(XLSX)
      } catch {
        // Encrypted or non-OOXML content still returns Some, so run tries no further probes for
        // it.
        case e: OLE2NotOfficeXmlFileException => Some(XLSXCantDecrypt)
        case e: NullPointerException => Some(XLSXCantDecrypt)
        // This also covers the zero-sheet case thrown above and is logged only at info level.
        // Other exceptions are logged as errors with the stack trace.
        case e: IllegalArgumentException => {
          log.info(s"Test for XLSX failed ${safeMsg(e)}")
          None
        }
        case e: Exception => {
          log.error(s"Test for XLSX failed ${safeMsg(e)}", e)
          None
        }
      }
    }
  }

  def safeMsg(e: Exception): String = {
    // getMessage can return null, which is mapped to "" so log text never reads "null".
    Option(e.getMessage).getOrElse("")
  }

  //============================================================================

  def testBSON(file: FileUploadItem): Option[ImportType] = {
    // BSON if records can be read from the bytes either as a document or as an array
    log.info("Test for BSON")
    try {
      // Unlike the other probes, this loads the whole content.
      val bytes = file.data.bytes

      // The parsed records are discarded. Only whether the document form or the array form yields
      // Some matters; if neither does, the throw lands in the catch below and gives None.
      BSONStore.recordsInDocument(bytes) orElse
      BSONStore.recordsInArray(bytes) getOrElse
        (throw new RuntimeException("Can't infer bson structure"))
      Some(BSON)
    } catch {
      case e: Exception => {
        log.info("Test for BSON failed " + e.getMessage)
        None
      }
    }
  }

  def getHeadBytes(file: FileUploadItem, len: Int): Array[Byte] = {
    file.data match {
      // With no data, the NoDataBytes bytes are returned as they are, without applying len.
      case NoDataBytes => NoDataBytes.bytes
      case FullDataBytes(bytes) => bytes.take(len)
      // ARM closes the managed stream when the block ends.
      case FileDataBytes(file) => ARM.run { arm =>
        val chunk = new Array[Byte](len)
        val fis = arm.manage(new FileInputStream(file))
        // A single read may return fewer than len bytes. On an empty file it returns -1, and
        // take(-1) yields an empty array.
        val actual = fis.read(chunk)
        chunk.take(actual)
      }
    }
  }

  //============================================================================

  case class ImportTypeInfo(importType:       ImportType)

  //============================================================================
  sealed trait ImportType
  //============================================================================

}

/*
 * Shared helpers for export formats. An implementation supplies ext and run, streams documents
 * through exportDB and writes a file from createTempFile. It pulls column values with getDocValue,
 * renders them with format, and describes the finished file with buildFileInfo.
 */
package exportdata

import java.nio.file.{Files, Path}

import scala.jdk.CollectionConverters._

import ambience.exportdata.{ExportDB, ExportInfo}
import com.elixirtech.arch.Elixir
import com.elixirtech.mongodb.BsonUtils.timestampAsString
import exportdata.ExportHandler.ExportFileInfo
import monix.eval.Task
import org.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonDocument, BsonDouble, BsonNumber, BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

/** What the exports share: the documents' source, the temp file, and reading and formatting values. */
trait ExportBuilder {
  def ext: String
  def run(info: ExportInfo): Task[Either[String, ExportFileInfo]]

  lazy val exportDB: ExportDB = Elixir.get[ExportDB]

  def createTempFile(ext: String): Path = Files.createTempFile("export-", s".$ext")

  /**
   * Any column name containing a dot, such as "address.city", is read as nested.
   */
  def getDocValue(col: String, doc: Document): Option[BsonValue] = getDocValue(col.contains("."), col, doc)

  /** A nested column "a.b" reads field b of the document in field a. */
  def getDocValue(isNested: Boolean, col: String, doc: Document): Option[BsonValue] =
    if (!isNested) doc.get(col)
    else col.split('.').foldLeft(Option[BsonValue](doc.toBsonDocument)) {
      // Each step descends only into a sub-document. For "a.b" where a holds a string, the fold
      // yields None, and Option turns the null from a missing key into None.
      case (Some(d: BsonDocument), key) => Option(d.get(key))
      case _                            => None
    }

  /**
   * Numbers other than doubles print through Decimal128, so Int32 5 gives "5". Strings inside
   * arrays lose their quotes, so ["x", true] gives [x,true]. Null and unlisted types give "".
   */
  def format(v: BsonValue): String = v match {
    case s: BsonString   => s.getValue
    case d: BsonDateTime => timestampAsString(d.getValue)
    case o: BsonObjectId => o.getValue.toHexString
    case b: BsonBoolean  => b.getValue.toString
    case n: BsonDouble   => n.getValue.toString
    case n: BsonNumber   => n.decimal128Value.toString
    case d: BsonDocument => d.toJson
    case a: BsonArray    => a.getValues.asScala.map(format).mkString("[", ",", "]")
    case _               => ""
  }

  /**
   * The size is read from disk, so the file must already be fully written.
   */
  def buildFileInfo(exportId: String, path: Path): ExportFileInfo = ExportFileInfo(exportId, path, Files.size(path))
}

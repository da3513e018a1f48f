/*
 * Parses an uploaded csv as RFC 4180, with its first record as the header. It hands
 * StoreDataHandler.store one collection of documents, each value a string keyed by its column
 * name.
 */
package importdata.store

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets.UTF_8

import scala.jdk.CollectionConverters._

import importdata.StoreDataHandler
import importdata.StoreDataHandler.Context
import monix.eval.Task
import org.apache.commons.csv.CSVFormat
import org.apache.commons.io.input.BOMInputStream
import org.mongodb.scala.bson.collection.immutable.Document

/** A csv upload: a header, then one record (of strings) per row. */
object CSVStore {
  def run(cxt: Context): Task[Either[String, Long]] =
    StoreDataHandler.store(cxt) { file =>
      val format = CSVFormat.Builder.create(CSVFormat.RFC4180).setHeader().setSkipHeaderRecord(true).setIgnoreSurroundingSpaces(true).build
      val parser = format.parse(new InputStreamReader(BOMInputStream.builder().setFile(file).get, UTF_8))
      try {
        val names = parser.getHeaderNames.asScala.toList
        // zip stops at the shorter side, so a short row gives a document with fewer fields and
        // extra values are dropped.
        List(cxt.colName -> parser.getRecords.asScala.toList.map(r => Document(names.zip(r.values))))
      } finally parser.close()
    }
}

/*
 * Writes the database aggregate for one export to a temporary Excel-format CSV file and returns
 * its file info, or an error message. The file is created and the header row written at
 * construction. run then streams each document through add and calls close, which flushes the
 * writer and builds the result. Both close and the error handler close the writer, so one instance
 * serves one run.
 */
package exportdata

import ambience.exportdata.ExportInfo
import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.coredata.Data.Schema
import exportdata.ExportHandler.ExportFileInfo
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.csv.{CSVFormat, CSVPrinter}
import java.io.FileWriter
import scala.util.Try
import org.mongodb.scala.bson.collection.immutable.Document

class ExportCSV(uuid: String, schema: Schema, cols: List[String])
  extends ExportBuilder with LoggingHelper2 {

  val ext = "csv"
  val path = createTempFile(ext)
  private val writer = new CSVPrinter(new FileWriter(path.toFile), CSVFormat.EXCEL)
  private var recordCount: Long = 0L

  // WRITE HEADER
  writer.printRecord(cols: _*)
  log.info(s"[$uuid] Written CSV Header")

  def run(info: ExportInfo): Task[Either[String, ExportFileInfo]] = {
    exportDB.getAggregate(info)
      .flatMap(add(_))
      .toListL
      .flatMap(_ => close(info))
      .onErrorRecover { case ex: Throwable =>
        log.error(s"run($info): $ex", ex)
        Try(writer.close())
        // An exception's message can be null, so toString is used instead to keep the Left
        // readable.
        val message = Option(ex.getMessage).getOrElse(ex.toString)
        Left(message)
      }
      .doOnFinish(result => Task(log.info(s"[$uuid] Run finished with $result")))
  }

  // Writes the row immediately; the returned stream carries no documents
  def add(doc: Document): Observable[Document] = {
    // Cells follow cols order to line up with the header; a missing value becomes an empty cell.
    val items = cols.map { col =>
      getDocValue(col, doc).map(format(_)).getOrElse("")
    }
    writer.printRecord(items: _*)

    recordCount += 1
    // Progress is logged at every 10,000th row, for example at rows 10000 and 20000.
    if ((recordCount % 10000) == 0) {
      log.debug(s"[$uuid] Written $recordCount records")
    }
    Observable.empty
  }

  def close(info: ExportInfo): Task[Either[String, ExportFileInfo]] = Task {
    // Passing true flushes buffered rows to the file before closing.
    writer.close(true)
    log.info(s"[$uuid] Finished writing $recordCount records")
    recordCount = 0L

    Right(buildFileInfo(info.exportId, path))
  }
}

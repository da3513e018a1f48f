/*
 * Streams an aggregate query's documents into a temporary JSON-lines file, one document per line,
 * and returns the file's info or an error message. Each document passes through discardFn before
 * serialization, and the per-batch counts are summed so the total can be logged when the stream
 * ends.
 */
package exportdata

import ambience.exportdata.ExportInfo
import com.elixirtech.arch._
import com.elixirtech.arch.LoggingHelper2
import exportdata.ExportHandler.ExportFileInfo
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

class ExportJSON(uuid: String, discardFn: Document => Document) extends ExportBuilder with LoggingHelper2 {

  val bufferSize      = 1000
  val writeBufferSize = 1024 * 1024
  val ext             = "json"

  def run(info: ExportInfo): Task[Either[String, ExportFileInfo]] = {

    val path = createTempFile(ext)

    try {
      val out = path.toFile.output.buffered(writeBufferSize).utf8

      log.info(s"[$uuid] ExportJSON running")
      log.info(s"[$uuid] Writing to temp file ${path.toAbsolutePath}")

      // bufferIntrospective groups up to bufferSize documents while the writer is busy, and each
      // batch maps to its size so that sum yields the record count.
      exportDB
        .getAggregate(info)
        .bufferIntrospective(bufferSize)
        .map { batch =>
          batch.foreach { doc =>
            out.write(discardFn(doc).toJson)
            out.write("\n")
          }
          batch.size
        }
        .sum
        .map { total =>
          log.info(s"[$uuid] $total records written")
          out.flush()
          out.close()
          Right(buildFileInfo(info.exportId, path))
        }
        .onErrorRecover {
          case ex: Exception =>
            log.error(ex)
            out.close()
            Left(Option(ex.getMessage).getOrElse(ex.toString))
        }
        .lastL
    } catch {
      // Failures raised while building the Task, such as opening the temp file, are thrown
      // immediately rather than inside the stream, so they are turned into a Left here.
      case ex: Exception =>
        Task.now(Left(Option(ex.getMessage).getOrElse(ex.toString)))
    }

  }
}

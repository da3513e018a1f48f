/*
 * Analyses an uploaded import file by loading its rows into a freshly named temporary collection
 * and then running a field analysis over that collection. handleAnalysis decompresses gzip input
 * when needed, and doAnalysis checks the filename suffix and dispatches on the detected import
 * type. Each format handler chains naming, storing and analysing through EitherT, so a store error
 * short-circuits to AnalysisFailure. XLSX input is analysed once per worksheet, each against its
 * own derived collection name.
 */
package importdata

import scala.util.Try
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import ambience.SystemScheduler
import cats.data.EitherT
import cats.implicits._
import importdata.analysis.BSONAnalysis
import com.elixirtech.arch.{FileDataBytes, LoggingHelper2}
import monix.eval.Task
import monix.execution.Scheduler
import ambience.ie.{FileUploadUtil, ImportModule}, ImportModule.FileImport
import ambience.importdata.ImportModel._
import importdata.ImportTypeDetector.{BSON, CSV, JSON, XLSX, XLSXCantDecrypt}
import Util._
import importdata.store.{BSONStore, CSVStore, JSONStore, XLSXStore}

object AnalysisHandler extends LoggingHelper2 {

  val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

  implicit val scheduler: Scheduler = SystemScheduler.global

  def handleAnalysis(fi: FileImport, optPassword: Option[String]): Task[FileAnalysisResult] =
    GzipHelper.unzipIfNecessary(fi.file) match {
      case Some(gunzipPath) =>
        val bytes = FileDataBytes(gunzipPath.toFile)
        // Only the data is replaced, so the filename keeps its .gz or .gzip suffix, which validExt
        // accepts. Task.defer turns an exception thrown while building the analysis, such as
        // doAnalysis's unsupported-type throw, into a failed Task, so the guarantee still deletes
        // the file.
        val newFile = fi.file.copy(data = bytes)
        // Analyse the decompressed copy, then delete it, whether the analysis succeeds or not
        Task.defer(doAnalysis(fi.copy(file = newFile), optPassword)).guarantee(Task {
          log.info(s"reclaiming $gunzipPath")
          gunzipPath.toFile.delete()
        })
      case None =>
        // Uncompressed input has no temporary file, so there is nothing to clean up.
        doAnalysis(fi, optPassword)
    }

  def doAnalysis(fi: FileImport, optPassword: Option[String]): Task[FileAnalysisResult] = {
    import FileImport.toFileInfo
    val tpe = fi.importType
    // The check is a case-sensitive suffix match that is independent of the detected type. For
    // example, "DATA.CSV" is rejected as UnsupportedFileType.
    if (!validExt(fi))
      Task(UnsupportedFileType(fi))
    else
      tpe match {
        case CSV             => handleCSVAnalysis(fi)
        case XLSX            => handleXLSXAnalysis(fi, optPassword)
        case JSON            => handleJSONAnalysis(fi)
        case BSON            => handleBSONAnalysis(fi)
        case XLSXCantDecrypt => Task.now(AnalysisFailure(fi, "Valid Password Required"))
        // This throws while the Task is being built rather than returning a failed Task.
        case _               => throw new IllegalArgumentException("Unsupported Import Type" + fi.importType)
      }
  }

  val VALIDEXTS = List(".jsonl", ".json", ".csv", ".xlsx", ".bson", ".gz", ".gzip")

  def validExt(fi: FileImport): Boolean =
    VALIDEXTS.exists(e => fi.file.filename.endsWith(e))

  def handleCSVAnalysis(fi: FileImport): Task[FileAnalysisResult] = {
    import FileImport.toFileInfo
    log.info("Handling CSV file for analysis " + fi.file.filename)
    val res = (
      for {
        // The name is generated inside the Task, so each run of the returned Task gets a new
        // collection.
        colName <- EitherT.right[String](Task(tempCollectionName()))
        // A Left from the store carries its message past the analysis step and becomes
        // AnalysisFailure.
        _ <- EitherT(
          CSVStore.run(
            StoreDataHandler
              .Context(fi.user, fi.file.filename, fi.file, colName)))
        fields <- EitherT.right(BSONAnalysis.run(colName))
      } yield (colName, fields)
    ).value
    res.map {
      case Right((colName, fields)) =>
        AnalysisSuccess(fi, None, colName, fields)
      case Left(msg) =>
        AnalysisFailure(fi, msg)
    }
  }

  def handleXLSXAnalysis(fi: FileImport, optPassword: Option[String]): Task[FileAnalysisResult] = {
    import FileImport.toFileInfo
    log.info("Handling XLSX file for analysis " + fi.file.filename)
    val res = (
      for {
        colName <- EitherT.right[String](Task(tempCollectionName()))
        // Names are read before storing. A failure while listing yields Nil, so no sheets are
        // analysed, yet the result is still a success.
        sheetNames <- EitherT.right[String](Task(getWorksheetNames(fi, optPassword)))
        _ <- EitherT(
          XLSXStore.run(
            StoreDataHandler
              .Context(fi.user, fi.file.filename, fi.file, colName, optPassword)))
        sheets <- {
          val tasks: Seq[Task[XLSXSheet]] =
            sheetNames.zipWithIndex.map {
              case (n, idx) =>
                // Each worksheet is read from its own collection, derived from its position and
                // the base name.
                val cn = fixXLSXCollectionName(idx, colName)
                BSONAnalysis.run(cn).map {
                  // The sheet id is positional, e.g. the third sheet gets "s2".
                  XLSXSheet(SheetName(n, s"s$idx"),_)
                }
            }
          // The sheet analyses run one after another, in workbook order.
          val sequenced: Task[Seq[XLSXSheet]] = Task.sequence(tasks)
          EitherT.right[String](sequenced)
        }
      } yield (colName, sheets.toList)
    ).value
    res.map {
      case Right((colName, sheets)) =>
        XLSXAnalysisSuccess(fi, None, colName, sheets)
      case Left(msg) =>
        AnalysisFailure(fi, msg)
    }
  }

  def getWorksheetNames(fi: FileImport, optPassword: Option[String]): Seq[String] = {
    FileUploadUtil.withFile(fi.file) { xlsx =>
      val wb = Util.openXLSXWorkbook(xlsx, optPassword)
      // Try covers only the name listing, so a failure to open the workbook propagates. The
      // finally block closes the workbook even when listing fails.
      try Try {
        (0 until wb.getNumberOfSheets).map {
          wb.getSheetName
        }
      }.getOrElse(Nil) finally wb.close()
    }
  }

  def handleJSONAnalysis(fi: FileImport): Task[FileAnalysisResult] = {
    import FileImport.toFileInfo
    log.info("Handling JSON file for analysis " + fi.file.filename)
    val res = (
      for {
        colName <- EitherT.right[String](Task(tempCollectionName()))
        _ <- EitherT(
          JSONStore.run(
            StoreDataHandler
              .Context(fi.user, fi.file.filename, fi.file, colName)))
        fields <- EitherT.right(BSONAnalysis.run(colName))
      } yield (colName, fields)
    ).value
    res.map {
      case Right((colName, fields)) => AnalysisSuccess(fi, None, colName, fields)
      case Left(msg)                => AnalysisFailure(fi, msg)
    }
  }

  def handleBSONAnalysis(fi: FileImport): Task[FileAnalysisResult] = {
    import FileImport.toFileInfo
    log.info("Handling BSON file for analysis " + fi.file.filename)
    val res = (
      for {
        colName <- EitherT.right[String](Task(tempCollectionName()))
        _ <- EitherT(
          BSONStore.run(StoreDataHandler
            .Context(fi.user, fi.file.filename, fi.file, colName)))
        fields <- EitherT.right(BSONAnalysis.run(colName))
      } yield (colName, fields)
    ).value
    res.map {
      case Right((colName, fields)) => AnalysisSuccess(fi, None, colName, fields)
      case Left(msg)                => AnalysisFailure(fi, msg)
    }
  }

  def tempCollectionName(): String =
    // A UUID string has 36 characters, so takeRight(30) drops its first six. The name is then
    // "import-", those 30 characters, "-data-" and the local date as yyyy-MM-dd.
    s"import-${UUID.randomUUID().toString.takeRight(30)}-data-${dateFormatter.format(LocalDate.now())}"

}

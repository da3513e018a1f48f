package ambience.importdata

object ImportModel {

  final case class FileInfo(fileName: String, importType: String)

  /** A field found by analysis, with the BSON type most of its values have ("string", "int32", ...). */
  final case class Field(name: String, tpe: String)

  final case class SheetName(name: String, id: String)
  final case class XLSXSheet(sheetName: SheetName, fields: List[Field])

  sealed trait FileAnalysisResult {
    def fileInfo: FileInfo
  }
  final case class AnalysisSuccess(fileInfo: FileInfo, note: Option[String], tempCollection: String, fields: List[Field]) extends FileAnalysisResult
  final case class XLSXAnalysisSuccess(fileInfo: FileInfo, note: Option[String], tempCollection: String, sheets: List[XLSXSheet]) extends FileAnalysisResult
  final case class AnalysisFailure(fileInfo: FileInfo, msg: String) extends FileAnalysisResult
  final case class UnsupportedFileType(fileInfo: FileInfo) extends FileAnalysisResult

  /**
   * One analysed item to import: its temp collection into database.collection, action "overwrite"
   * or else append, keeping the listed fields (and _id) as the types they name.
   */
  final case class ItemImportSettings(importId: String, name: String, fileInfo: FileInfo, action: String, database: String,
                                      collection: String, tempCollection: String, dataset: Option[String], fields: List[Field])

  final case class ItemImportRequest(settings: List[ItemImportSettings])

  sealed trait Result {
    def settings: ItemImportSettings
  }
  final case class ImportSuccess(settings: ItemImportSettings, count: Long) extends Result
  final case class ImportFailure(settings: ItemImportSettings, msg: String) extends Result
}

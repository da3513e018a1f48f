/*
 * Closed set of export choices: none, an XLSX spreadsheet, or a PDF.
 */
package ambience.adhocreport.`export`

object Export {

  sealed trait ExportFile

  case object NoExport extends ExportFile
  case object XLSX extends ExportFile
  case object PDF extends ExportFile
}

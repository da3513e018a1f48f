/*
 * Turns an ETL record into circe JSON through its JSON text.
 */
package ambience.ocr

import ambience.etl.ETLRecord
import io.circe.Json
import io.circe.parser.parse

object Util {
  def docToJson(record: ETLRecord): Either[String, Json] = parse(record.doc.toJson).left.map(_.message)
}

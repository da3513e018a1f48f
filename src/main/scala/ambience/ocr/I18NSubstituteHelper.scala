/*
 * Replaces translation-key references inside a JSON value's strings with translations loaded for
 * one category and language. The JSON is turned into a BSON document, the translations are loaded
 * into a lookup map, and then every string in the tree is rewritten recursively before docToJson
 * converts it back.
 */
package ambience.ocr

import io.circe.Json
import org.bson.BsonValue
import ambience.api.I18NAPI
import ambience.etl.ETLRecord
import ambience.ocr.Util._
import com.elixirtech.arch.Elixir
import com.elixirtech.arch.param.Template
import monix.eval.Task
import org.mongodb.scala.bson._
import scala.jdk.CollectionConverters._

object I18NSubstituteHelper {

  def substituteJSON(category: String, language: String, value: Json):
  Task[Either[String, Json]] = {
    substitute(category, language, Document(value.noSpaces).toBsonDocument)
      .map(doc => docToJson(doc))
  }

  private def substitute(category: String, language: String, value: BsonValue):
  Task[ETLRecord] = {
    Elixir.get[I18NAPI]
      .loadTranslations(I18NAPI.Language(language), I18NAPI.Category(category))
      .map(result => {
        // translation keys are referenced in templates with an "I18N:" prefix
        val lookupMap: Map[String, String] = result.values
          .map(kv => "I18N:" + kv._1 -> kv._2)
        val out: BsonValue = doSubstitute(lookupMap)(value)

        ETLRecord(out.asDocument())
      })
  }

  private def doSubstitute(lookupMap: Map[String, String])(value: BsonValue):
  BsonValue = {
    value match {
      case v: BsonString =>
        // lookupMap.lift hands Template an Option-returning lookup, so an unknown key gives None
        // instead of throwing.
        BsonString(Template(v.getValue).substitute(lookupMap.lift))
      case a: BsonArray =>
        BsonArray.fromIterable(a.getValues.asScala.map(doSubstitute(lookupMap)))
      case o: BsonDocument =>
        // Only field values are rewritten and keys are kept as they are.
        BsonDocument(o.entrySet()
                      .asScala
                      .map(v => (v.getKey, doSubstitute(lookupMap)(v.getValue))))
      // Numbers, booleans, nulls and other non-string scalars pass through unchanged.
      case r => r
    }
  }
}

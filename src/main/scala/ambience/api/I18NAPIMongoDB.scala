/*
 * Loads one language's translations for one category into a key-to-value map, one map entry per
 * matching document.
 */
package ambience.api

import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.Filters.{and, equal}

import I18NAPI._

/** Translations in the "I18N" collection, one document per key: language, category, key, value. */
class I18NAPIMongoDB(mongoDB: MongoDB) extends I18NAPI {
  private lazy val cltn = new RichMongoCollection(mongoDB.database.getCollection("I18N"))

  def loadTranslations(language: Language, category: Category): Task[Translations] =
    // Each document needs string "key" and "value" fields, or the task fails. If two documents
    // share a key, toMap keeps the later one.
    cltn.findO(and(equal("language", language.value), equal("category", category.value))).toListL
      .map(docs => Translations(docs.map(d => d[BsonString]("key").getValue -> d[BsonString]("value").getValue).toMap))
}

package ambience.api

import monix.eval.Task

/** Translations of keys into a language, grouped by category. */
trait I18NAPI {
  def loadTranslations(language: I18NAPI.Language, category: I18NAPI.Category): Task[I18NAPI.Translations]
}

object I18NAPI {
  final case class Language(value: String)
  final case class Category(value: String)
  final case class Translations(values: Map[String, String])
}

/*
 * Tests that substituteJSON replaces "${I18N:key}" references inside string values at any depth,
 * using the value stored for the given category and language. Object keys, numbers, booleans and
 * nulls pass through unchanged, and an unknown key is left as written.
 */
package ambience.ocr

import ambience.TestEnv._
import io.circe.parser.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.collection.immutable.Document

class I18NSubstituteTest {
  @Test def substitutesReferencesAtAnyDepth(): Unit = {
    val i18n = collection("I18N")
    // The "en" and "x" rows share keys with the "fr"/"ocr" rows, so picking either of them would
    // show up as a wrong value.
    for ((lang, cat, key, value) <- List(("fr", "ocr", "hi", "Bonjour"), ("fr", "ocr", "name", "Nom"), ("en", "ocr", "hi", "Hello"), ("fr", "x", "name", "X")))
      run(i18n.insertOneT(Document("language" -> lang, "category" -> cat, "key" -> key, "value" -> value)))
    val in = parse("""{"a": "${I18N:hi}", "n": 1.5, "b": true, "z": null,
      "o": {"${I18N:hi}": "${I18N:name}: ${I18N:nope}", "l": ["${I18N:hi}", 2]}}""").toOption.get
    // The object key "${I18N:hi}" stays as written while the values are substituted;
    // "${I18N:nope}" has no row and also stays.
    val out = parse("""{"a": "Bonjour", "n": 1.5, "b": true, "z": null,
      "o": {"${I18N:hi}": "Nom: ${I18N:nope}", "l": ["Bonjour", 2]}}""")
    assertEquals(out, run(I18NSubstituteHelper.substituteJSON("ocr", "fr", in)))
  }
}

/*
 * Record of one named validation check on a dataset column, with its type string and JSON
 * parameters.
 */
package ambience.dataExplorer

import io.circe.Json

case class CustomValidationRule(name: String, dataset: String, column: String, validationType: String, params: Json)

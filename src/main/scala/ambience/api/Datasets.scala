/*
 * Wraps a dataset's name as its own type.
 */
package ambience.api

object Datasets {
  final case class Name(value: String)
}

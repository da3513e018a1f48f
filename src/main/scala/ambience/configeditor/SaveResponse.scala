/*
 * Immutable value holding an integer new version plus an optional error message string.
 */
package ambience.configeditor

final case class SaveResponse(newVersion: Int, error: Option[String])

/*
 * Immutable value pairing a text content string with an integer version number.
 */
package ambience.configeditor

final case class GetResponse(version: Int, content: String)

/*
 * Holds the designer's colours as hex strings.
 */
package workflow.designer

object Frame {
  /** The designer's colours. */
  object Constants {
    val HeaderColor    = "#e8edf2"
    val MenuHoverColor = "#d0dae4"
  }
}

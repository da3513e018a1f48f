/*
 * Value class giving editor names their own type over a plain String.
 */
package workflow.designer

case class EditorName(value: String) extends AnyVal

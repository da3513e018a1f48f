/*
 * Client action naming an editor by EditorName instead of passing an instance.
 */
package workflow.designer

case class OpenEditorByName(name: EditorName) extends ClientAction

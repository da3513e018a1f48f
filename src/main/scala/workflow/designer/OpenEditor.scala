/*
 * Client action carrying a concrete BaseEditor instance to open.
 */
package workflow.designer

import workflow.designer.panels.editor.BaseEditor

case class OpenEditor(editor: BaseEditor) extends ClientAction

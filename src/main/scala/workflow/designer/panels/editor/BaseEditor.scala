package workflow.designer.panels.editor

import workflow.designer.EditorName

/** An editor the designer opens, known by its name. */
trait BaseEditor {
  def name: EditorName
}

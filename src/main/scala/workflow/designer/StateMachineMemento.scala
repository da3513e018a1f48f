/*
 * Snapshot of selection and zoom; StateMachineMemento() gives an empty selection and default Zoom.
 */
package workflow.designer

import workflow.model.Zoom

case class StateMachineMemento(selectionInfo: SelectionInfo = SelectionInfo(), zoom: Zoom = Zoom())

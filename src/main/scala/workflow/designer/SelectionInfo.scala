/*
 * Optional selected Selectable plus a scroll flag; defaults mean nothing selected, no scrolling.
 */
package workflow.designer

import workflow.model.Selectable

case class SelectionInfo(selection: Option[Selectable] = None, scrollTo: Boolean = false)

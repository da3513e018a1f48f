/*
 * Designer mode holding the origin State and an optional Int index.
 */
package workflow.designer

import workflow.model.State

case class CreateTransitionMode(from: State, idx: Option[Int]) extends Mode

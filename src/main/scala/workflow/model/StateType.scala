/*
 * The three kinds of workflow state. The trait is sealed, so matches on it are checked for
 * exhaustiveness.
 */
package workflow.model

sealed trait StateType

case object Start extends StateType

case object Normal extends StateType

case object End extends StateType

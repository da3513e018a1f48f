package workflow.model

/** A state of the workflow's state machine. */
case class State(id: Int, stateType: StateType) extends Selectable

package workflow.designer

/** The designer's state, which the app passes to its components' setState. */
trait ClientState

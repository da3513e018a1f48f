package workflow.designer

/** What the designer's canvas is doing, e.g. creating a transition. */
trait Mode

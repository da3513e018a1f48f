package workflow.designer

/** What the designer's components ask the app to do. */
trait ClientAction

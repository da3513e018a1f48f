package workflow.model

/** What the designer can select. */
trait Selectable

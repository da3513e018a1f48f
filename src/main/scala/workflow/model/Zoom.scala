package workflow.model

/** The designer's scale; 1 is actual size. */
case class Zoom(scale: Double = 1.0)

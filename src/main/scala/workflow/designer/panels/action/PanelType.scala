/*
 * Declares the panel type hierarchy.
 */
package workflow.designer.panels.action

/**
 * Sealed, so any subtypes must live in this source file.
 */
sealed trait PanelType

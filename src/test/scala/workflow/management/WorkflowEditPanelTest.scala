/*
 * Checks the edit panel's validation order: each edit clears the error the last check gave, so the
 * messages run in the order in which getValidatedChanges tests the fields.
 */
package workflow.management

import io.circe.parser.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class WorkflowEditPanelTest {
  @Test def validatesInOrderThenAppliesTheEdits(): Unit = {
    val wf    = parse("""{"_id":"w1","name":"Old","roles":["admin","guest"],"workgroups":["sales"]}""").map(Workflow(_)).toOption.get
    val other = parse("""{"_id":"w2","name":"Taken"}""").map(Workflow(_)).toOption.get
    val panel = new WorkflowEditPanel(new WorkflowPanel(List(wf, other)), "Edit", wf)
    val p     = panel.props
    def after(edit: => Unit) = { edit; panel.getValidatedChanges }
    assertEquals(Left("A name is required"), after(p.name.`val`("")))
    // Taken is w2's name, yet the uniqueness error waits until every field is filled.
    assertEquals(Left("The database definitions have not loaded yet"), after(p.name.`val`("Taken")))
    assertEquals(Left("A database is required"), after(p.loaded(List("db1"))))
    assertEquals(Left("A collection is required"), after(p.database.`val`("db1")))
    assertEquals(Left("A chainset is required"), after(p.collection.`val`("orders")))
    assertEquals(Left("That name is already used"), after(p.chainset.`val`("cs1")))
    // Unchecks the second role box, which drops guest from the saved roles.
    panel.roles.boxes(1).click()
    // Going back to the item's own name passes the uniqueness check.
    assertEquals(parse("""{"_id":"w1","name":"Old","roles":["admin"],"workgroups":["sales"],"database":"db1","collection":"orders","chainsetId":"cs1"}""").map(Workflow(_)),
      after(p.name.`val`("Old")))
  }
}

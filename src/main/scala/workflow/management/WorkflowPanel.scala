package workflow.management

import io.circe.Json

/** The management page's list of workflow records, which edits open from. */
class WorkflowPanel(val workflowRecords: List[Workflow])

/** The management page's start: the edit panel for a new workflow. */
object WorkflowPanel {
  def main(args: Array[String]): Unit = {
    val dp = new WorkflowPanel(Nil)
    println(new WorkflowEditPanel(dp, "New workflow", Workflow(Json.obj())).div.outerHtml)
  }
}

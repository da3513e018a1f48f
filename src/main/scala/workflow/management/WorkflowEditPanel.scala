/*
 * Builds the add/edit form for a workflow from a properties panel, a roles panel and a workgroups
 * panel, all appended to the inherited edit panel. getValidatedChanges runs setFields on the
 * starting workflow to fold each panel's edits into its JSON. It then checks the result field by
 * field and returns the first error message or the updated workflow.
 */
package workflow.management

import com.elixirtech.config.Roles
import com.elixirtech.config.Workgroups
import com.elixirtech.ui.CheckboxChooser
import com.elixirtech.ui.TableEditComponent
import com.elixirtech.jquery.I18N.{lookup => tr}

import com.elixirtech.jquery._

import WorkflowPanel._
import CheckboxChooser._

/** A class for adding/editing a Workflow. */
class WorkflowEditPanel(dp: WorkflowPanel, title: String, wf: Workflow)
    extends TableEditComponent[Workflow](dp, title, wf) {

	div.addClass("workflow-edit")
	
	val props = new PropertiesPanel(wf).appendTo(editPanel)
	val roles = new MyRolesPanel(this, wf).appendTo(editPanel)
	val workgroups = new MyWorkgroupsPanel(this, wf).appendTo(editPanel)

	/** $inheritdoc */
	override def getValidatedChanges: Either[String, Workflow] = {
	  val newWF = setFields(wf)
	  (newWF.id,
	   newWF.name.getOrElse(""),
	   newWF.database.getOrElse(""),
	   newWF.collection.getOrElse(""),
	   newWF.chainsetId.getOrElse("")
	  ) match {
		// Cases are tried in order, so a missing name is reported even before the database
		// definitions have loaded.
		case (_, "", _, _, _) => Left(tr("UI.NameRequired"))
		case _ if !props.hasLoaded => Left(tr("Workflow.DatabaseDefinitionsNotLoaded"))
		case (_, _, "", _, _) => Left(tr("Workflow.DatabaseRequired"))
		case (_, _, _, "", _) => Left(tr("Workflow.CollectionRequired"))
		case (_, _, _, _, "") => Left(tr("Workflow.ChainsetRequired"))
		case (optId, name, _, _, _) if(!validWorkflowName(optId, name)) =>
		  Left(tr("UI.NameAlreadyUsed"))
		case _ => Right(newWF)
		}
	}
		
	def validWorkflowName(optId: Option[String], name: String) = {
		val nameIdMap = (for {
			d <- dp.workflowRecords
			n <- d.name
			id <- d.id
		} yield (n -> id)).toMap
		// With duplicate names, toMap keeps the last record's id. If "A" belongs to id "x",
		// editing "x" may keep "A", but a new workflow (optId None) named "A" is rejected.
		nameIdMap.get(name) match {
			case Some(id) => optId.contains(id)
			case None => true
		}
	}

	// Applies the edits of every sub-panel to the workflow's JSON.
	def setFields = { (in: Workflow) =>
		in.map(
			(json) => {
				// Each save receives the JSON returned by the one before: properties first, then
				// roles, then workgroups.
				workgroups.save(roles.save(props.save(json)))
			})
	}

	class MyRolesPanel(te: TableEditComponent[Workflow], wf: Workflow)
		extends Roles[Workflow](te, I18N.lookup("UI.AllowUseBy"),
								wf.roles.map(Key(_)))

	class MyWorkgroupsPanel(te: TableEditComponent[Workflow], wf: Workflow)
		extends Workgroups[Workflow](te, I18N.lookup("UI.AllowViewBy"),
								wf.workgroups.map(Key(_)))
}

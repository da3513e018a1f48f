/*
 * Links workgroups to datasets through each dataset's "workgroups" array: add puts the id into
 * datasets of one name, and remove pulls it from every dataset that holds it.
 */
package ambience.datasets

import ambience.api.WorkgroupsAPI.ArtifactSupplier
import ambience.arch.{RUnit, TELMU}
import ambience.workgroups.ArtifactName
import com.elixirtech.arch.LogMessage
import monix.eval.Task
import org.mongodb.scala.model.Filters.equal
import org.mongodb.scala.model.Updates.{addToSet, pull}

/** The datasets as artifacts: a workgroup is an id in a dataset's "workgroups" array. */
class DatasetArtifactSupplier extends ArtifactSupplier {
  import Collections.datasets

  def add(workgroupId: String, artifactName: ArtifactName): TELMU =
    // addToSet skips an id that is already present, so a repeated add still matches and succeeds.
    // It is an error only when no dataset has the name.
    datasets.updateManyT(equal("name", artifactName.name), addToSet("workgroups", workgroupId))
      .map(r => if (r.getMatchedCount == 0) Left(LogMessage.Error(s"No dataset named ${artifactName.name}")) else RUnit)

  def remove(workgroupId: String): Task[Long] =
    // Answers the number of datasets changed, which is 0 for a workgroup in none.
    datasets.updateManyT(equal("workgroups", workgroupId), pull("workgroups", workgroupId)).map(_.getModifiedCount)
}

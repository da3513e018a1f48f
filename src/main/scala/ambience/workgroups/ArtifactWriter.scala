/*
 * Writes a list of artifacts to a workgroup through the supplier, reporting the first failure, and
 * removes a workgroup by id.
 */
package ambience.workgroups

import cats.syntax.flatMap.*
import cats.syntax.functor.*
import ambience.api.WorkgroupsAPI.ArtifactSupplier
import ambience.arch.{RUnit, TELMU}
import monix.eval.Task

class ArtifactWriter(artifactSupplier: ArtifactSupplier) {
  def run(workgroup: String, artifactList: ArtifactList): TELMU =
    // A Left doesn't stop later adds; the first Left in list order is returned, otherwise RUnit.
    Task.traverse(artifactList.artifacts)(artifactSupplier.add(workgroup, _)).map(_.find(_.isLeft).getOrElse(RUnit))

  /**
   * The supplier's remove result is discarded; callers only receive RUnit.
   */
  def removeId(workgroupId: String): TELMU = artifactSupplier.remove(workgroupId).as(RUnit)
}

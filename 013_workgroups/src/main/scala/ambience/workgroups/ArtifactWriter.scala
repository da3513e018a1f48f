package ambience.workgroups

import cats.syntax.flatMap.*
import cats.syntax.functor.*
import ambience.api.WorkgroupsAPI.ArtifactSupplier
import ambience.arch.{RUnit, TELMU}

class ArtifactWriter(artifactSupplier: ArtifactSupplier) {
  def run(workgroup: String, artifactList: ArtifactList): TELMU = ???

  /**
   * The supplier's remove result is discarded; callers only receive RUnit.
   */
  def removeId(workgroupId: String): TELMU = artifactSupplier.remove(workgroupId).as(RUnit)
}

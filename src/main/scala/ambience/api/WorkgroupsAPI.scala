package ambience.api

import ambience.arch.TELMU
import ambience.workgroups.ArtifactName
import monix.eval.Task

object WorkgroupsAPI {
  /** The artifacts that workgroups are put on. */
  trait ArtifactSupplier {
    /** Puts the workgroup on the artifacts of that name; an error if there is none. */
    def add(workgroupId: String, artifactName: ArtifactName): TELMU

    /** Takes the workgroup off every artifact that has it, answering how many changed. */
    def remove(workgroupId: String): Task[Long]
  }
}

/*
 * Plain records for a workgroup (access defaults to an empty JSON object), an artifact name, and a
 * log paired with an artifact name.
 */
package ambience.workgroups

import cats.syntax.flatMap.*
import cats.syntax.functor.*
import com.elixirtech.arch.LogMessage
import io.circe.Json

final case class WorkgroupUnaugmented(
    version: Int,
    name: String,
    `_id`: String,
    access: Json = Json.fromFields(Nil)
)

final case class ArtifactName(name: String)

final case class LogWithArtifactName(log: LogMessage, artifactName: ArtifactName)

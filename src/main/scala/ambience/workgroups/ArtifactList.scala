package ambience.workgroups

/** The artifacts, by name, that a workgroup is written to. */
final case class ArtifactList(artifacts: List[ArtifactName])

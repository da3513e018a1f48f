package ambience.gis.explorer

import ambience.gis.Model.{MigrationResult, ProviderId}
import ambience.module.UserDB.User
import io.circe.{Decoder, Json}
import monix.eval.Task

/** A map provider of the GIS explorer: its blank and default explorers, saving and migrating them. */
trait MapProvider {
  val version: String
  val id: ProviderId
  val default: Json
  def blankExplorer(user: User, name: String): Json
  def save(user: User, explorer: Json): Task[Either[String, Unit]]
  def testUploadStructure(json: Json): Decoder.Result[Json]
  def migrate(json: Json): Either[String, MigrationResult]
}

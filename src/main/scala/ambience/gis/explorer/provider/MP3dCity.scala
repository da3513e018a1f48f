/*
 * Acts as the map provider for 3D city explorers: it builds default and blank explorer JSON,
 * checks uploaded JSON against a minimal shape and saves edits to stored explorers. Saving looks
 * up the stored document, keeps every stored field and replaces only its mapInfo. Migration
 * returns the input unchanged and flagged as not updated.
 */
package ambience
package gis
package explorer
package provider

import ambience.gis.explorer.db.ExplorerMongoDB
import ambience.gis.provider.mp3dcity.Model
import ambience.module.UserDB.User
import com.elixirtech.arch.LoggingHelper2
import io.circe.{syntax => _, _}
import monix.eval.Task
import com.elixirtech.ext.circe.getJN
import Model._
import framework.DocumentManager2._
import framework.UUIDDocumentManager2._
import org.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.and
import io.circe.syntax._
import io.circe.generic.auto._
import ExplorerMongoDB._
import gis.Model._
import provider.MP3dCity._

object MP3dCity {

  /**
   * Minimal shape an upload must decode to; access has a default, so JSON without it still passes.
   */
  final case class UploadStructure(
    _id: String,
    name: String,
    owner: String,
    access: Json = Json.fromFields(List.empty)
  )
}
class MP3dCity extends LoggingHelper2 with MapProvider {
  val version: String         = Model.version
  val id: ProviderId          = Model.`3dCityProvider`
  val default: Json = Json.obj(
    "mapInfo" -> Json.obj(
      "layers" -> Json.arr(),
      "position" -> Json.obj(
        "roll"      -> getJN("0"),
        "pitch"     -> getJN("0"),
        "heading"   -> getJN("0"),
        "height"    -> getJN("0"),
        "longitude" -> getJN("0"),
        "latitude"  -> getJN("0")
      )
    ),
    "access" -> Json.obj("roles" -> Json.arr()),
    "enabled" -> Json.True,
    "provider" -> id.asJson,
    "version"  -> version.asJson
  )

  /**
   * Unlike default, this includes the user as owner, the given name, empty keywords and a dataset
   * reference, with mapInfo taken from MapInfo.default.
   */
  def blankExplorer(user: User, name: ExplorerName): Json = {
    val ret = Json.obj(
      "version" -> Json.fromString(version),
      "provider" -> Json.fromString(id),
      "name" -> Json.fromString(name),
      "owner" -> Json.fromString(user.id),
      "access" -> Json.fromFields(List("roles" -> EmptyArray)),
      "enabled" -> Json.fromBoolean(true),
      "keywords" -> EmptyArray,
      "datasetId" -> Json.fromFields(List("name" -> Json.fromString(""), "subset" -> Json.fromString(""))),
      "mapInfo" -> MapInfo.default.asJson
    )
    log.info(s"Blank Explorer: ${ret.spaces2}")
    ret
  }

  def save(user: User, explorer: Json): Task[Either[String, Unit]] = {
    val id          = IdLens.getOption(explorer).getOrElse("")
    // The match needs the id, the calling user as owner and a name field, so a document the user
    // does not own is reported as not found.
    val filters     = and(withId(id), owner(user), exists("name"))
    val newDoc      = Document(explorer.noSpaces)

    for {
      reply <- explorerCol.findOneO(filters).toListL
      ret <- reply.headOption match {
        case None =>
          Task.now(Left(s"GISExplorer not found with id:$id"))
        case Some(head) =>
          // Only mapInfo is taken from the incoming explorer; if it is missing or not a document,
          // the save returns Left.
          val updateOpt = newDoc.get[BsonDocument]("mapInfo")
          updateOpt match {
            case Some(mapInfo) =>
              val updatedDoc = head.updated("mapInfo", mapInfo)
              // The replace reuses the lookup filters, and any failure becomes a Left carrying the
              // exception message.
              explorerCol.replaceOneT(filters, updatedDoc)
                .map(_ => Right(()))
                .onErrorRecover({ case ex => Left(s"Update failed: ${ex.getMessage}") })
            case None =>
              Task.now(Left("Problem updating document on save"))
          }
      }
    } yield ret
  }

  /**
   * On success this returns the input JSON, not the decoded structure.
   */
  def testUploadStructure(json: Json): io.circe.Decoder.Result[Json] =
    json.as[UploadStructure].map(_ => json)

  def migrate(json: Json): Either[String, MigrationResult] =
    Right(MigrationResult(updated = false, json))
}

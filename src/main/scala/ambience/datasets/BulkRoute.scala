/*
 * Exposes three POST endpoints that bulk-update dataset documents in MongoDB by setting the
 * enabled flag, replacing access.roles or replacing workgroups. Each route passes through
 * withModUser with "datasets", which supplies the User, then withJsonBody hands the request JSON
 * to a handler that decodes it with circe. A decode failure yields a bad-request response; success
 * logs the user's name and request, runs the matching do-method and maps its Task to OkResponse.
 * Each do-method builds an _id filter from the ids and issues one updateManyT that also stamps
 * lastModified.
 */
package ambience
package datasets

import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.gravity.Gravity._
import com.elixirtech.gravity.{Gravity, GravityRoute, GravitySystem}
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson._
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.Updates._

import scala.util.Try

import module.RouteHelper.withModUser
import module.UserDB.User

object BulkRoute extends LoggingHelper2 {
  import Collections._
  import gravity.GravityHelper.withJsonBody

  val routes = List(
    GravityRoute.path(POST, "set-enabled", withModUser("datasets", setEnabled)),
    GravityRoute.path(POST, "set-roles", withModUser("datasets", setRoles)),
    GravityRoute.path(POST, "set-workgroups", withModUser("datasets", setWorkgroups)),
  )

  val handler = GravitySystem.fromRoutes(routes)

  def setEnabled(user: User): Gravity.Handler = withJsonBody { json =>
    _ => {
      // The circe error is discarded, so the client only sees the fixed message.
      json.as[SetEnabled] match {
        case Right(se) => {
          log.info(s"${user.name} setEnabled $se")
          doSetEnabled(se).as(OkResponse)
        }
        case Left(error) => BadRequestResponseT("Can't parse SetEnabled")
      }
    }
  }

  def setRoles(user: User): Gravity.Handler = withJsonBody { json =>
    _ => {
      json.as[SetRoles] match {
        case Right(sr) => {
          log.info(s"${user.name} setRoles $sr")
          doSetRoles(sr).as(OkResponse)
        }
        case Left(error) => BadRequestResponseT("Can't parse SetRoles")
      }
    }
  }

  def setWorkgroups(user: User): Gravity.Handler = withJsonBody { json =>
    _ => {
      json.as[SetWorkgroups] match {
        case Right(sw) => {
          log.info(s"${user.name} setWorkgroups $sw")
          doSetWorkgroups(sw).as(OkResponse)
        }
        case Left(error) => BadRequestResponseT("Can't parse SetWorkgroups")
      }
    }
  }

  def doSetEnabled(se: SetEnabled): Task[Unit] = {
    // Ids that fail to parse as ObjectIds are silently skipped, so ["abc", validId] updates just
    // validId; if none parse, the $in list is empty, nothing matches, and the caller still gets
    // OkResponse.
    val filter = in("_id", se.ids.flatMap(s => Try{ BsonObjectId(s) }.toOption):_*)
    // currentDate writes the server's current date into lastModified on every matched document.
    val update = combine(set("enabled", se.b), currentDate("lastModified"))
    datasets.updateManyT(filter, update).void_
  }

  def doSetRoles(sr: SetRoles): Task[Unit] = {
    val filter = in("_id", sr.ids.flatMap(s => Try{ BsonObjectId(s) }.toOption):_*)
    val rolesArray = BsonArray.fromIterable(sr.roles.map(r => BsonString(r)))
    // set replaces the whole roles array rather than merging, so an empty roles list clears it.
    val update = combine(set("access.roles", rolesArray), currentDate("lastModified"))
    datasets.updateManyT(filter, update).void_
  }

  def doSetWorkgroups(sw: SetWorkgroups): Task[Unit] = {
    val filter = in("_id", sw.ids.flatMap(s => Try{ BsonObjectId(s) }.toOption):_*)
    val workgroupsArray = BsonArray.fromIterable(sw.workgroups.map(r => BsonString(r)))
    // As with roles, the workgroups array is replaced outright.
    val update = combine(set("workgroups", workgroupsArray), currentDate("lastModified"))
    datasets.updateManyT(filter, update).void_
  }
}

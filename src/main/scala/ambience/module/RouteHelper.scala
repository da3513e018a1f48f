package ambience.module

import com.elixirtech.arch.Elixir
import com.elixirtech.gravity.Gravity.{Handler, Response}
import com.elixirtech.gravity.SignIn
import monix.eval.Task

import UserDB.User

object RouteHelper {

  /** Runs the handler for the signed-in user when that user may use the module: else 401 or 403. */
  def withModUser(module: String, handler: User => Handler): Handler = req =>
    SignIn.userId(req) match {
      case None     => Task.now(Response.text(401, "Not signed in"))
      case Some(id) =>
        Elixir.get[UserDB].getUser(id).flatMap {
          case None                              => Task.now(Response.text(401, "Unknown user"))
          case Some(user) if !user.mayUse(module) => Task.now(Response.text(403, s"No access to $module"))
          case Some(user)                        => handler(user)(req)
        }
    }
}

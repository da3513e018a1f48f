/*
 * Forwards a user's file requests to a remote HTTP service set in the project configuration,
 * authenticating with a bearer token kept per user in the user database. The handler reuses the
 * stored token while its expiry, in epoch seconds, lies ahead. Otherwise it first logs in with the
 * configured email and password and saves the new token. Configuration values are read lazily on
 * first use.
 */
package ambience
package gis
package explorer

import com.elixirtech.gravity.Gravity

import module._
import com.elixirtech.arch.{Elixir, LoggingHelper2}
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Instant
import UserDB.User

object ProxyRoute extends LoggingHelper2 {
  /**
   * A non-numeric expiry_timestamp counts as expired.
   */
  final case class AccessToken(access_token: String, expiry_timestamp: String)

  lazy val userDB : UserDB = Elixir.get
  lazy val projectConfig : ProjectConfig = Elixir.get
  lazy val confPath = projectConfig.pc getConfig "modules.gis-explorer.3dcity.onemap3d"
  lazy val HOST : String = confPath.getString("host")
  lazy val PORT : Int = confPath.getInt("port")
  lazy val TOKEN_PATH : String = confPath.getString("token-path")
  lazy val FILE_PATH : String = confPath.getString("file-path")
  lazy val EMAIL: String = confPath.getString("email")
  lazy val PASSWORD: String = confPath.getString("password")
  lazy val EMAIL_PASSWORD_JSON : Json = Json.obj("email" -> Json.fromString(EMAIL), "password" -> Json.fromString(PASSWORD))
  val USER_SETTING_KEY : String = "3dCity-token"

  /** Passes the user's file request on to the service with the token kept in the user's settings. */
  def route(user : User) : Gravity.Handler = req =>
    for {
      // A missing setting or JSON that fails to decode gives None, which forces a fresh login.
      kept  <- userDB.getSetting(user, USER_SETTING_KEY).map(_.flatMap(parser.decode[AccessToken](_).toOption))
      // For example, expiry 100 against a current time of 101 fails the filter, so newToken runs.
      token <- kept.filter(_.expiry_timestamp.toLongOption.exists(_ > Instant.now.getEpochSecond)).fold(newToken(user))(Task.now)
      // Status and body pass through unchanged.
      reply <- send(HttpRequest.newBuilder(uri(s"$FILE_PATH/${req.path}")).header("Authorization", s"Bearer ${token.access_token}"))
    } yield Gravity.Response(reply.statusCode, reply.body, reply.headers.firstValue("Content-Type").orElse("application/octet-stream"))

  /**
   * A reply that fails to decode fails the Task, so only a decoded token is ever saved.
   */
  private def newToken(user: User): Task[AccessToken] =
    send(HttpRequest.newBuilder(uri(TOKEN_PATH)).POST(HttpRequest.BodyPublishers.ofString(EMAIL_PASSWORD_JSON.noSpaces)).header("Content-Type", "application/json"))
      .flatMap(reply => Task.fromEither(parser.decode[AccessToken](new String(reply.body, "UTF-8"))))
      .flatMap(token => userDB.setSetting(user, USER_SETTING_KEY, token.asJson.noSpaces).map(_ => token))

  private lazy val client = HttpClient.newHttpClient()

  /**
   * The path is joined straight after the port, so it needs its own leading slash.
   */
  private def uri(path: String) = URI.create(s"http://$HOST:$PORT$path")

  /**
   * Wrapping the blocking send in Task defers it until the Task runs and turns a thrown error into
   * a failed Task.
   */
  private def send(req: HttpRequest.Builder) = Task(client.send(req.build(), HttpResponse.BodyHandlers.ofByteArray()))
}

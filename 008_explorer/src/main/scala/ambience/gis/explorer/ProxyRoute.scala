package ambience
package gis
package explorer

import com.elixirtech.gravity.Gravity

import module._
import com.elixirtech.arch.{Elixir, LoggingHelper2}
import io.circe._
import UserDB.User

object ProxyRoute extends LoggingHelper2 {
  final case class AccessToken(access_token: String, expiry_timestamp: String)

  lazy val userDB : UserDB = Elixir get
  lazy val projectConfig : ProjectConfig = Elixir get
  /**
   * Every setting below comes from this one config block. Being lazy, nothing is read until first
   * use, so a missing key fails then rather than when the object loads.
   */
  lazy val confPath = projectConfig.pc getConfig "modules.gis-explorer.3dcity.onemap3d"
  lazy val HOST : String = confPath.getString("host")
  lazy val PORT : Int = confPath.getInt("port")
  lazy val TOKEN_PATH : String = confPath.getString("token-path")
  lazy val FILE_PATH : String = confPath.getString("file-path")
  lazy val EMAIL: String = confPath.getString("email")
  lazy val PASSWORD: String = confPath.getString("password")
  /**
   * Reading this forces both the EMAIL and PASSWORD lookups.
   */
  lazy val EMAIL_PASSWORD_JSON : Json = Json.obj("email" -> Json.fromString(EMAIL), "password" -> Json.fromString(PASSWORD))
  val USER_SETTING_KEY : String = "3dCity-token"

  def route(user : User) : Gravity.Handler = throw new UnsupportedOperationException
}

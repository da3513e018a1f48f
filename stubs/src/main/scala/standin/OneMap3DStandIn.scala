// Stand-in for the OneMap3D service: issues expiring tokens for the configured email and password,
// and serves the files of a folder to requests that bring a valid token.
package standin

import java.nio.file.{Files, Path, Paths}
import java.time.Instant
import java.util.UUID

import scala.collection.concurrent.TrieMap

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import com.typesafe.config.{Config, ConfigFactory}
import io.circe.Json
import io.circe.parser.parse

object OneMap3DStandIn {
  val TokenLifetimeSeconds = 3 * 24 * 3600L

  /** conf: the onemap3d settings block (host, port, token-path, file-path, email, password). */
  def start(conf: Config, folder: Path): HttpServer = {
    val tokens = TrieMap.empty[String, Long]
    val server = HttpServer.create(new java.net.InetSocketAddress(conf.getString("host"), conf.getInt("port")), 0)
    server.createContext(conf.getString("token-path"), ex => {
      val body = parse(new String(ex.getRequestBody.readAllBytes(), "UTF-8")).toOption
      if (body.contains(Json.obj("email" -> Json.fromString(conf.getString("email")), "password" -> Json.fromString(conf.getString("password"))))) {
        val token  = UUID.randomUUID.toString
        val expiry = Instant.now.getEpochSecond + TokenLifetimeSeconds
        tokens.update(token, expiry)
        reply(ex, 200, Json.obj("access_token" -> Json.fromString(token), "expiry_timestamp" -> Json.fromString(expiry.toString)).noSpaces.getBytes("UTF-8"))
      } else reply(ex, 401, "Wrong email or password".getBytes("UTF-8"))
    })
    server.createContext(conf.getString("file-path") + "/", ex => {
      val token = Option(ex.getRequestHeaders.getFirst("Authorization")).map(_.stripPrefix("Bearer "))
      val file  = folder.resolve(ex.getRequestURI.getPath.stripPrefix(conf.getString("file-path") + "/")).normalize
      if (!token.flatMap(tokens.get).exists(_ > Instant.now.getEpochSecond)) reply(ex, 401, "Invalid or expired token".getBytes("UTF-8"))
      else if (!file.startsWith(folder) || !Files.isRegularFile(file)) reply(ex, 404, "Not found".getBytes("UTF-8"))
      else reply(ex, 200, Files.readAllBytes(file))
    })
    server.start()
    server
  }

  private def reply(ex: HttpExchange, status: Int, body: Array[Byte]): Unit = {
    ex.sendResponseHeaders(status, if (body.isEmpty) -1 else body.length)
    ex.getResponseBody.write(body)
    ex.close()
  }

  /** args: the folder whose files are served. */
  def main(args: Array[String]): Unit =
    start(ConfigFactory.load().getConfig("ambience.modules.gis-explorer.3dcity.onemap3d"), Paths.get(args(0)).toAbsolutePath.normalize)
}

/*
 * Starts an in-memory MongoDB, the OneMap3DStandIn server and the program on free ports. Startup
 * happens once, on first use of server. Tests then get collection access, blocking task runs and
 * HTTP posts to the running program.
 */
package ambience

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import com.elixirtech.arch.Elixir
import com.elixirtech.gravity.{GravityServer, SignIn}
import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}
import com.typesafe.config.{ConfigFactory, ConfigValueFactory}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import standin.OneMap3DStandIn

/** One in-memory MongoDB and one program, wired by Main.start, for all the tests of a run. */
object TestEnv {
  /** The folder the OneMap3D stand-in serves. */
  lazy val oneMap3DFiles: java.nio.file.Path = java.nio.file.Files.createTempDirectory("onemap3d")

  /**
   * Lazy, so the whole environment starts on the first test that touches server and is shared by
   * every later one.
   */
  lazy val server: GravityServer = {
    val mongo = new MongoServer(new MemoryBackend())
    // bind picks a free port, and the program's config is then pointed at it.
    val port  = mongo.bind().getPort
    val oneMap = OneMap3DStandIn.start(ConfigFactory.load().getConfig("ambience.modules.gis-explorer.3dcity.onemap3d")
      .withValue("port", ConfigValueFactory.fromAnyRef(0)), oneMap3DFiles)
    // The test settings fall back to the loaded config, so they override it. HTTP port 0 lets the
    // server pick a free port, and the xlsx row limit is 3, which small test reports reach.
    Main.start(ConfigFactory.parseString(s"""
      ambience.mongodb.port = $port
      ambience.http.port = 0
      ambience.adhoc-report.limit.xlsxRowLimit = 3
      ambience.modules.upload.store = uploads
      ambience.modules.gis-explorer.3dcity.onemap3d.port = ${oneMap.getAddress.getPort}
      ambience.users = [
        { id = admin, name = Admin, roles = [admin], modules = [datasets, gis-explorer] }
        { id = guest, name = Guest, roles = [guest], modules = [] }
      ]""").withFallback(ConfigFactory.load()))
  }

  /**
   * Touches server first so the environment is running before MongoDB is looked up.
   */
  def collection(name: String): RichMongoCollection = {
    server
    new RichMongoCollection(Elixir.get[MongoDB].database.getCollection(name))
  }

  /**
   * Blocks the calling test until the task finishes, rethrowing its failure.
   */
  def run[A](task: Task[A]): A = task.runSyncUnsafe()

  /**
   * Posts body to path on the running program. A given user id goes in the SignIn header, and None
   * sends the request without one; returns status and body.
   */
  def post(path: String, user: Option[String], body: String): (Int, String) = {
    val builder = HttpRequest.newBuilder(URI.create(s"http://localhost:${server.boundPort}$path")).POST(HttpRequest.BodyPublishers.ofString(body))
    val response = HttpClient.newHttpClient().send(user.fold(builder)(builder.header(SignIn.Header, _)).build(), HttpResponse.BodyHandlers.ofString())
    (response.statusCode, response.body)
  }
}

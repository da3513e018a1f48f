/*
 * Wires the program together at startup from the loaded config. It reads ProjectConfig, opens
 * MongoDB at the configured host, port and database, and registers each store and manager with
 * Elixir, passing most of them that one MongoDB instance. It then runs the constant and regex
 * managers' init one after the other, blocking on the MongoDB scheduler. Only after that does it
 * bind the HTTP server with the datasets and 3D-city proxy routes.
 */
package ambience

import com.elixirtech.arch.{Elixir, LoggingHelper2}
import com.elixirtech.codex.CodexDB
import com.elixirtech.gravity.GravityServer
import com.elixirtech.mongodb.MongoDB
import com.typesafe.config.{Config, ConfigFactory}
import monix.execution.Scheduler

import api.{BinaryStore, BinaryStoreMongoDB, I18NAPI, I18NAPIMongoDB}
import cms.db.{CMSResourcesDB, CMSResourcesMongoDB}
import cms.management.CMSManagementModule
import module.{ProjectConfig, UserDB}

object Main extends LoggingHelper2 {

  /** Registers what the modules fetch with Elixir.get, then serves their routes over HTTP. */
  def start(config: Config): GravityServer = {
    val projectConfig = Elixir.register(new ProjectConfig(config))
    val pc            = projectConfig.pc
    val mongoDB       = Elixir.register(MongoDB(s"mongodb://${pc.getString("mongodb.host")}:${pc.getInt("mongodb.port")}", pc.getString("mongodb.database")))
    Elixir.register(new UserDB(pc, mongoDB))
    // Registered under the BinaryStore type so that Elixir.get[BinaryStore] finds this MongoDB
    // implementation.
    Elixir.register[BinaryStore](new BinaryStoreMongoDB(mongoDB))
    Elixir.register(new CodexDB(mongoDB))
    val constants     = Elixir.register(new lookup.constant.ConstantManager)
    val regExs        = Elixir.register(new lookup.regex.RegExManager)
    Elixir.register[I18NAPI](new I18NAPIMongoDB(mongoDB))
    Elixir.register(new workgroups.ArtifactWriter(new datasets.DatasetArtifactSupplier))
    Elixir.register[CMSResourcesDB](new CMSResourcesMongoDB(mongoDB))
    Elixir.register(new CMSManagementModule(mongoDB))
    Elixir.register(new exportdata.ExportDB(mongoDB))
    Elixir.register(new ie.db.ImportDB(mongoDB))

    val routes = List(
      "/datasets/" -> datasets.BulkRoute.handler,
      "/gis-explorer/3dcity/" -> module.RouteHelper.withModUser("gis-explorer", gis.explorer.ProxyRoute.route),
    )
    // runSyncUnsafe below blocks this thread on MongoDB's executor.
    given Scheduler = mongoDB.sysConfig.exeCxt
    // The managers' constructors start their init; the first add must not run beside it.
    (constants.init() >> regExs.init()).runSyncUnsafe()
    val server = new GravityServer(pc.getString("http.host"), pc.getInt("http.port"), routes)
    log.info(s"Serving on port ${server.boundPort}")
    server
  }

  def main(args: Array[String]): Unit = start(ConfigFactory.load())
}

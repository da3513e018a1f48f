/*
 * Gives the "GISExplorer" collection, looked up through the registered MongoDB only on first
 * access.
 */
package ambience.gis.explorer.db

import com.elixirtech.arch.Elixir
import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}

/** The GIS explorers' collection. */
object ExplorerMongoDB {
  lazy val explorerCol: RichMongoCollection = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("GISExplorer"))
}

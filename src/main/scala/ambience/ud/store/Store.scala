package ambience.ud.store

import java.io.OutputStream

import scala.util._

import com.elixirtech.arch.{DataBytes, Elixir, LogMessage, LoggingHelper2}
import com.elixirtech.mongodb.MongoDB

import io.circe._
import monix.eval._

import ambience.api.BinaryStore.LocationId
import ambience.chunk._
import ambience.module.UserDB.User
import ambience.module._
import ambience.ud.UploadModule._
import ambience.ud._

trait Store {
  def write(user: User, manager: UDManager, info: UploadInfo): Task[Either[LogMessage, Json]]

  def read(user: User, json: Json): Task[DataBytes]

  def readToOutputStream(json: Json, os: OutputStream): Task[Unit]

  def getFileInfo(json: Json): Option[Store.FileInfo]
}

object Store extends LoggingHelper2 {

  /**
   * Each instance builds its own store pair, so every apply() or etl() call returns fresh stores.
   */
  class BinWithUDStore    extends StoreWithReadFallback {
    val store: Store    = new BinStore(locationId)
    val fallback: Store = new UDStore(new UDChunkDB(mongoDB))
  }
  
  class UDWithBinStore    extends StoreWithReadFallback {
    val store: Store    = new UDStore(new UDChunkDB(mongoDB))
    /**
     * When apply() picks this class, locationId is empty, so this BinStore is built with an empty
     * id.
     */
    val fallback: Store = new BinStore(locationId)
  }
  
  class BinWithETLUDStore extends StoreWithReadFallback {
    val store: Store    = new BinStore(locationId)
    val fallback: Store = new UDStore(new ETLChunkDB)
  }

  class ETLUDWithBinStore extends StoreWithReadFallback {
    val store: Store    = new UDStore(new ETLChunkDB)
    val fallback: Store = new BinStore(locationId)
  }

 /**
  * The file information saved in the Json returned by write()
  *
  */
  final case class FileInfo(filename: String, contentType: String, digest: String)

 /**
  * Factory method to get an implementation of [[Store]]
  *
  */
  def apply(): Store =
    // A configured location makes the Binary store primary with the module store as fallback;
    // otherwise the order is swapped.
    if (! locationId.isEmpty) {
      log.info(s"Using Binary store $locationId")
      new BinWithUDStore    // use the configured Binary Store
    } else {
      log.info(s"Using default Module store")
      new UDWithBinStore    // use the default Module Store
    }

 /**
  * Factory method to get an implementation of [[Store]] running in ETL mode
  *
  */
  def etl(): Store =
    // Same choice as apply(), but the module store side uses ETLChunkDB instead of UDChunkDB.
    if (! locationId.isEmpty) {
      log.info(s"Using Binary store $locationId for ETL")
      new BinWithETLUDStore // use the configured Binary Store
    } else {
      log.info(s"Using default Module store for ETL")
      new ETLUDWithBinStore // use the default Module Store
    }

/** Private **/

  private lazy val mongoDB = Elixir.get[MongoDB]

  private lazy val projectConfig = Elixir.get[ProjectConfig]
  
  /**
   * A missing or unreadable config key gives an empty id, which makes apply() and etl() pick the
   * module-store-first variants. The key is read once, on first use.
   */
  private lazy val locationId = LocationId(Try(projectConfig.config.getString("ambience.modules.upload.store")).getOrElse(""))
  
  class ETLChunkDB extends ChunkDB(mongoDB, "UploadDownloadChunk", 1000) with LoggingHelper2
}

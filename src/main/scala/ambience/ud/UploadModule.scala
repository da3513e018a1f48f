package ambience.ud

import com.elixirtech.arch.DataBytes
import com.elixirtech.mongodb.MongoDB

import ambience.chunk.ChunkDB

object UploadModule {
  /** An uploaded file: its name, content type and bytes. */
  final case class UploadInfo(filename: String, contentType: String, data: DataBytes)
}

/** The upload module's manager, which hands uploads to a store. */
class UDManager

/** The upload module's own chunk store. */
class UDChunkDB(mongoDB: MongoDB) extends ChunkDB(mongoDB, "UDChunk", 255 * 1024)

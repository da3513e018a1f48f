/*
 * Keeps upload bytes in a chunk store, recorded as a "chunkId" field.
 */
package ambience.ud.store

import io.circe.Json
import io.circe.syntax._
import monix.eval.Task

import ambience.chunk.ChunkDB

/** Keeps the bytes in a chunk store. */
class UDStore(chunkDB: ChunkDB) extends BytesStore {
  protected def put(bytes: Array[Byte]): Task[List[(String, Json)]] =
    chunkDB.write(bytes).map(id => List("chunkId" -> id.asJson))

  protected def get(json: Json): Task[Option[Array[Byte]]] =
    // JSON without a string chunkId answers None, and otherwise chunkDB decides.
    json.hcursor.get[String]("chunkId").fold(_ => Task.now(None), chunkDB.read)
}

/*
 * Keeps upload bytes in the registered binary store. put writes them under the fixed locationId
 * and answers "location" and "contentId" fields, which get reads back.
 */
package ambience.ud.store

import com.elixirtech.arch.Elixir
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task

import ambience.api.BinaryStore
import ambience.api.BinaryStore.{ContentId, LocationId}

/** Writes to the binary store under locationId; reads from the location the JSON names. */
class BinStore(locationId: LocationId) extends BytesStore {
  private lazy val binaryStore = Elixir.get[BinaryStore]

  protected def put(bytes: Array[Byte]): Task[List[(String, Json)]] =
    binaryStore.write(locationId, bytes).map(id => List("location" -> locationId.value.asJson, "contentId" -> id.value.asJson))

  /**
   * get reads from whatever location the JSON names, not only from locationId. If either field is
   * missing it answers None, which bytesOf turns into NoSuchElementException.
   */
  protected def get(json: Json): Task[Option[Array[Byte]]] =
    (json.hcursor.get[String]("location"), json.hcursor.get[String]("contentId")) match {
      case (Right(location), Right(id)) => binaryStore.read(LocationId(location), ContentId(id))
      case _                            => Task.now(None)
    }
}

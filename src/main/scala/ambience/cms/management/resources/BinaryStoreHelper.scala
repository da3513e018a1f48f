package ambience.cms.management.resources

import ambience.api.BinaryStore
import ambience.api.BinaryStore.{ContentId, LocationId}
import com.elixirtech.arch.Elixir
import monix.eval.Task

object BinaryStoreHelper {

  /** The bytes of a content in the program's binary store, or None if the store has no such content. */
  def getBytes(store: LocationId, contentId: ContentId): Task[Option[Array[Byte]]] =
    Elixir.get[BinaryStore].read(store, contentId)
}

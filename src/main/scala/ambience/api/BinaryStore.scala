package ambience.api

import monix.eval.Task

import BinaryStore._

/** The program's store of bytes: each content is kept under a location and found again by its id. */
trait BinaryStore {
  def write(location: LocationId, bytes: Array[Byte]): Task[ContentId]
  def read(location: LocationId, contentId: ContentId): Task[Option[Array[Byte]]]
}

object BinaryStore {
  final case class LocationId(value: String) {
    def isEmpty: Boolean = value.isEmpty
  }
  final case class ContentId(value: String)
}

/*
 * Declares CMS resource lookups as Monix Tasks: JSON metadata queried by content type or store
 * category name, and raw bytes read from a binary store.
 */
package ambience.cms.db

import ambience.api.BinaryStore.{ContentId, LocationId}
import ambience.module.UserDB.User
import com.elixirtech.mongodb.MongoDB
import io.circe.Json
import monix.eval.Task

trait CMSResourcesDB {

  val mongoDB: MongoDB
  def getResourcesByContentType(user: User, mimeTypeList: List[String]): Task[Json]
  def getResourcesByStoreCategoryName(user: User, storeCategoryName: String): Task[Option[Json]]
  def getContentFromBinaryStore(store: LocationId, contentId: ContentId): Task[Option[Array[Byte]]]

}

/*
 * Builds filters for a document by its string _id and for the documents a user owns.
 */
package ambience.framework

import ambience.module.UserDB.User
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.Filters

object UUIDDocumentManager2 {
  /**
   * The id is matched as a BsonString, so documents whose _id is an ObjectId never match.
   */
  def withId(id: String): Bson = Filters.eq("_id", BsonString(id))

  /** The documents the user owns. */
  def owner(user: User): Bson = Filters.eq("owner", BsonString(user.id))
}

/*
 * Serves users read once from the "users" config list, and keeps per-user string settings in the
 * "UserSettings" collection, one per user and key. User lookups are in memory and fixed after
 * construction. Settings go to MongoDB on every call.
 */
package ambience.module

import scala.jdk.CollectionConverters._

import com.elixirtech.mongodb.MongoDB
import com.typesafe.config.Config
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.{and, equal}
import org.mongodb.scala.model.ReplaceOptions

/** The users the program knows, from the "users" settings, and their settings kept in MongoDB. */
class UserDB(pc: Config, mongoDB: MongoDB) {
  import UserDB.User

  /**
   * Every entry needs id, name, roles and modules, or construction throws. For a repeated id,
   * toMap keeps the last entry.
   */
  private val users: Map[String, User] = pc.getConfigList("users").asScala.toList.map { c =>
    User(c.getString("id"), c.getString("name"), c.getStringList("roles").asScala.toList, c.getStringList("modules").asScala.toList)
  }.map(u => u.id -> u).toMap

  def getUser(id: String): Task[Option[User]] = Task.now(users.get(id))

  def getUsers: Task[List[User]] = Task.now(users.values.toList)

  /**
   * Lazy, so the collection is obtained only when a setting is first read or written.
   */
  private lazy val settings = mongoDB.database.getCollection("UserSettings")

  private def setting(user: User, key: String) = and(equal("user", user.id), equal("key", key))

  def getSetting(user: User, key: String): Task[Option[String]] =
    // Answers None when no document matches. A stored value that isn't a string fails the task
    // through asString.
    Task.fromReactivePublisher(settings.find(setting(user, key)).first()).map(_.flatMap(_.get("value")).map(_.asString.getValue))

  def setSetting(user: User, key: String, value: String): Task[Unit] =
    // The upsert replaces the whole document for this user and key, or inserts one, so repeated
    // writes overwrite rather than add.
    Task.fromReactivePublisher(settings.replaceOne(setting(user, key), Document("user" -> user.id, "key" -> key, "value" -> value), ReplaceOptions().upsert(true))).map(_ => ())
}

object UserDB {
  final case class User(id: String, name: String, roles: List[String], modules: List[String]) {
    /**
     * Access is exact membership in the modules list.
     */
    def mayUse(module: String): Boolean = modules.contains(module)
  }
}

package ambience.module

import scala.jdk.CollectionConverters._

import com.typesafe.config.Config
import monix.eval.Task

/** The users the program knows, from the "users" settings. */
class UserDB(pc: Config) {
  import UserDB.User

  private val users: Map[String, User] = pc.getConfigList("users").asScala.toList.map { c =>
    User(c.getString("id"), c.getString("name"), c.getStringList("roles").asScala.toList, c.getStringList("modules").asScala.toList)
  }.map(u => u.id -> u).toMap

  def getUser(id: String): Task[Option[User]] = Task.now(users.get(id))

  def getUsers: Task[List[User]] = Task.now(users.values.toList)
}

object UserDB {
  final case class User(id: String, name: String, roles: List[String], modules: List[String]) {
    def mayUse(module: String): Boolean = modules.contains(module)
  }
}

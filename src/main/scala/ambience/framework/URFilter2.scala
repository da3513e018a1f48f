package ambience.framework

import ambience.module.UserDB
import ambience.module.UserDB.User
import com.elixirtech.arch.Elixir
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

/** The documents a user may use: those the user owns and those shared with one of the user's roles. */
object URFilter2 {
  def getAccessFilter(user: User): Task[Bson] =
    Task.now(Filters.or(UUIDDocumentManager2.owner(user), Filters.in("access.roles", user.roles.map(BsonString(_)): _*)))
}

/** What documents are augmented with: the names of the users. */
object UserRoleInfo2 {
  final case class Info(userNames: Map[String, String])

  def load: Task[Info] = Elixir.get[UserDB].getUsers.map(users => Info(users.map(u => u.id -> u.name).toMap))
}

/** Adds the display-only names: ownerName, and access.roleNames (a role is named by its id here). */
object URAugment2 {
  def apply(info: UserRoleInfo2.Info): Document => Document = apply(info, _)

  def apply(info: UserRoleInfo2.Info, doc: Document): Document = {
    val owner     = doc.get[BsonString]("owner").map(_.getValue).getOrElse("")
    val withOwner = doc.updated("ownerName", BsonString(info.userNames.getOrElse(owner, owner)))
    withOwner.get[BsonDocument]("access").fold(withOwner) { access =>
      withOwner.updated("access", access.clone.append("roleNames", access.getArray("roles", new BsonArray)))
    }
  }
}

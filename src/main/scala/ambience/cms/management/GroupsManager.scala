package ambience.cms.management

import ambience.cms.GroupId
import ambience.framework.{DocumentManager2, ErrorExplanation, URFilter2}
import ambience.module.UserDB.User
import com.elixirtech.arch.{LogMessage, LoggingHelper2}
import com.elixirtech.mongodb.{FindOptions, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.{Filters, Sorts, Updates}

/** The CMS groups: each serves its pages under a URL prefix and may name a start page. */
class GroupsManager(module: CMSManagementModule) extends LoggingHelper2 {

  lazy val cltn = new RichMongoCollection(module.mongoDB.database.getCollection("CMSGroups"))

  /** The groups the user may use, as a JSON array. */
  def get(user: User): Task[Json] = for {
    filter <- URFilter2.getAccessFilter(user)
    docs   <- cltn.findO(Filters.and(filter, DocumentManager2.exists("name")), FindOptions.sorts(Sorts.ascending("name"))).toListL
  } yield Json.fromValues(docs.flatMap(d => parse(d.toJson()).toOption))

  /** Clears the group's start page when it is this page. */
  def clearStartPage(groupId: GroupId, pageName: String): Task[LogMessage] =
    cltn.updateOneT(Filters.and(Filters.eq("_id", BsonString(groupId.value)), Filters.eq("startPage", BsonString(pageName))), Updates.unset("startPage"))
      .map(_ => LogMessage.None: LogMessage)
      .onErrorHandle(ErrorExplanation(s"clearing start page $pageName of group ${groupId.value}", _))

  /** Groups whose start page is oldName start at newName. */
  def updateStartPage(user: User, oldName: String, newName: String): Task[LogMessage] =
    cltn.updateManyT(Filters.eq("startPage", BsonString(oldName)), Updates.set("startPage", newName))
      .map(_ => LogMessage.None: LogMessage)
      .onErrorHandle(ErrorExplanation(s"updating start pages oldName=$oldName to newName=$newName", _))
}

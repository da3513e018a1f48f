package ambience.cms.designer.db

// ambience
import ambience.framework.DocumentManager2
import ambience.module.AmbienceDB._
import ambience.module.UserDB.User

// monix
import monix.eval.Task

// elixirtech
import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.mongodb.{FindOptions, MongoDB}

// circe
import io.circe.Json
import io.circe.parser._

// mongo
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.{Filters, Sorts}

/** CMS Templates repository
  */
class CMSTemplatesDesignerMongoDB(val mongoDB: MongoDB)
  extends CMSDesignerDB with LoggingHelper2 {

  /** Name of collection
    */
  val collection = "CMSTemplates"

  /** Returns the template with id
    *
    * @param user The user loading the content
    * @param id The id of the template to load
    * @return JSON object with the template, or an error message
    */
  override def load(user: User, id: String): Task[Either[String, Json]] = {
    log.info(s"Loading Template with id:$id")
    val exists = DocumentManager2.exists("uniqueKey")
    // A template with enabled not true gives the same "not found" Left as an unknown id, so
    // callers cannot tell the two apart.
    val filters =  Filters.and(exists, Filters.eq("_id", BsonString(id)), Filters.eq("enabled", BsonTrue))
    db.findOneO(filters).firstOptionL.map {
      case None =>
        Left(s"Template not found with id:$id")
      case Some(doc) =>
        // If the stored document will not parse as JSON, the Left carries only the parser's
        // message.
        parse(doc.toJson()).left.map(_.message)
    }
  }

  /** Returns the latest version of the template with name
    *
    * @param user The user loading the content
    * @param name The name of the template to load
    * @return JSON object with the template, or an error message
    */
  override def loadByName(user: User, name: String): Task[Either[String, Json]] = {
    log.info(s"Loading Template with name:$name")
    val exists = DocumentManager2.exists("uniqueKey")
    val filters =  Filters.and(exists, Filters.eq("name", BsonString(name)), Filters.eq("enabled", BsonTrue))
    // Sorting by contentVersion descending puts the highest version first, so "latest" means the
    // largest contentVersion among enabled templates with this name.
    db.findO(filters, FindOptions.sorts(Sorts.descending("contentVersion"))).firstOptionL.map {
      case None =>
        Left(s"Template not found with name:$name")
      case Some(doc) =>
        parse(doc.toJson()).left.map(_.message)
    }
  }

}

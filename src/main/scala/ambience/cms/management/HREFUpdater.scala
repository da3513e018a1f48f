/*
 * Repoints page links after a rename. It reads every document of a provider's collection that has
 * content, walks that content's JSON and swaps hrefs naming the old page. Only documents whose
 * content changed are written back, with lastModified stamped. A failure becomes an
 * ErrorExplanation rather than a failed task.
 */
package ambience.cms.management

import ambience.framework.{DocumentManager2, ErrorExplanation}
import ambience.module.UserDB.User
import com.elixirtech.arch.LogMessage
import com.elixirtech.mongodb.RichMongoCollection
import io.circe.{Json, JsonObject}
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Updates}

/** Links between pages: an "href" in a document's content names the page it leads to. */
object HREFUpdater {

  /** The documents whose content may link to pages. */
  trait Provider {
    def cltn: RichMongoCollection
  }

  /** Every href to the page oldName, in the provider's documents, leads to newName. */
  def updatePagesHREF(provider: Provider, user: User, oldName: String, newName: String): Task[LogMessage] = {
    // Arrays and objects are walked in full; strings, numbers and other leaves come back
    // unchanged.
    def relink(json: Json): Json = json.arrayOrObject(json, arr => Json.fromValues(arr.map(relink)), obj =>
      Json.fromJsonObject(JsonObject.fromIterable(obj.toList.map {
        // Option.contains tests equality, so "about" is replaced but "about#top" is not. A matched
        // href is replaced whole, not searched further.
        case ("href", v) if v.asString.contains(oldName) => "href" -> Json.fromString(newName)
        case (k, v)                                      => k -> relink(v)
      })))

    val updates = for {
      docs <- provider.cltn.findO(DocumentManager2.exists("content")).toListL
      // Monix runs the traversal one document at a time.
      _    <- Task.traverse(docs) { doc =>
        val content = parse(doc.toJson()).toOption.flatMap(_.hcursor.downField("content").focus)
        // When relinking changed nothing, the document is skipped with no write.
        content.map(relink).filterNot(content.contains).fold(Task.unit) { relinked =>
          // The JSON is turned back into BSON by parsing a wrapper document and taking its content
          // field.
          val bson = Document(Json.obj("content" -> relinked).noSpaces).get[BsonValue]("content").get
          provider.cltn.updateOneT(Filters.eq("_id", doc("_id")),
            Updates.combine(Updates.set("content", bson), Updates.set("lastModified", BsonDateTime(System.currentTimeMillis)))).map(_ => ())
        }
      }
    } yield LogMessage.None: LogMessage
    updates.onErrorHandle(ErrorExplanation(s"updating HREFs oldName=$oldName to newName=$newName", _))
  }
}

/*
 * Reads CMS page-designer data from MongoDB: a single page as JSON by id or by name, groups
 * together with their newest page versions, and sites. Every query requires enabled to be true,
 * and page queries also require a uniqueKey field. Results come back as an Either inside a Task,
 * with Left carrying a message. loadGroups reads the groups first, then fetches the pages for all
 * of them in one query and splits those pages by group.
 */
package ambience.cms.designer.db

import ambience.cms.{Group, Site}
import ambience.framework.DocumentManager2
import ambience.module.AmbienceDB.BsonTrue
import ambience.module.UserDB.User
import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.mongodb.{FindOptions, MongoDB}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Sorts}
import Filters.{and, in}
import DocumentManager2.exists

class CMSPagesDesignerMongoDB(val mongoDB: MongoDB) extends CMSDesignerDB with LoggingHelper2:

    val collection = "CMSPages"

    override def load(user: User, id: String): Task[Either[String, Json]] =
        log.info(s"Loading Page with id:$id")

        // Matching _id is not enough on its own: a page that is disabled or has no uniqueKey field
        // is reported as not found.
        val filters = and(exists("uniqueKey"), Filters.eq("_id", BsonString(id)), Filters.eq("enabled", BsonTrue))

        db.findOneO(filters)
        .firstOptionL
        .map {
            case None => Left(s"Page not found with id:$id")
            // A stored document that circe cannot parse becomes a Left with the parser's message,
            // not a failed Task.
            case Some(doc) => parse(doc.toJson).left.map(_.message)
        }
    end load

    override def loadByName(user: User, name: String): Task[Either[String, Json]] =
        log.info(s"Loading Page with name:$name")

        val filters = and(exists("uniqueKey"), Filters.eq("name", BsonString(name)), Filters.eq("enabled", BsonTrue))

        // Several enabled documents can share a name; sorting by contentVersion in descending
        // order puts the highest version first, so versions 2 and 5 yield version 5.
        db.findO(filters, FindOptions.sorts(Sorts.descending("contentVersion")))
        .firstOptionL
        .map {
            case None => Left(s"Page not found with name:$name")
            case Some(doc) => parse(doc.toJson).left.map(_.message)
        }
    end loadByName

    def loadGroups(user: User): Task[Either[String, List[Group]]] =

        val enabled = Filters.eq("enabled", BsonTrue)

        // (id, name, urlPrefix)
        type GroupInfo = (String, String, String)

        def loadPages(groupInfo: List[GroupInfo]): Task[Either[String, List[Group]]] =

            val groupIds = groupInfo.map(_._1).map(BsonString(_))
            // An empty groupInfo gives an empty in-list, which matches no pages.
            val inGroups = in("group", groupIds: _*)

            db.findO(and(exists("uniqueKey"), enabled, inGroups))
            .toListL
            .map(_.flatMap(buildPage))
            .map {
                pages =>
                    // keep only the highest version of each page name per group
                    Right(groupInfo.map {
                        case (id, name, url) =>
                            // Pages are matched by group id, grouped by name, and only the highest
                            // version of each is kept: home v1 and v3 in group g1 leave just home
                            // v3. A group with no pages gets an empty list, and page order follows
                            // the groupBy map, not the query.
                            Group(id, name, url, pages.filter(_.group == id).groupBy(_.name).flatMap(_._2.maxByOption(_.version)).toList)
                    })
            }
        end loadPages

        // A document is dropped if it lacks a string _id, name or urlPrefix; urlPrefix is trimmed.
        def toPair(doc: Document): Option[GroupInfo] =
            for {
                id <- doc.get[BsonString]("_id")
                name <- doc.get[BsonString]("name")
                urlPrefix <- doc.get[BsonString]("urlPrefix")
            } yield (id.getValue, name.getValue, urlPrefix.getValue.trim)

        groupsDB.findO(and(exists("name"), enabled))
        .toListL
        .map(_.flatMap(toPair))
        .flatMap(loadPages)
    end loadGroups

    def loadSites(user: User): Task[Either[String, List[Site]]] =
        val enabled = Filters.eq("enabled", BsonTrue)

        sitesDB.findO(and(exists("name"), enabled))
        .toListL
        .map {
            _.flatMap {
                d =>
                    for {
                        id <- d.get[BsonString]("_id")
                        name <- d.get[BsonString]("name")
                        urlPrefix <- d.get[BsonString]("urlPrefix")
                    } yield
                        Site(id.getValue, name.getValue, urlPrefix.getValue.trim)
            }
        }
        .map(Right(_))
        .onErrorHandle {
            ex =>
                log.error(s"Error finding active Theme: $ex", ex)
                Left(s"Error finding active Theme")
        }
    end loadSites

/*
 * Stores CMS templates in a MongoDB collection on top of the audited UUID document manager, and
 * keeps a per-name contentVersion number on them. Reads match documents that have uniqueKey,
 * sometimes narrowed by the user's access filter and augmented through URAugment2, and turn each
 * BSON document into circe Json. save compares the incoming name with the stored one, and on a
 * rename calls updateTemplates on the pages manager before saving or in place of saving. Inserts,
 * and updates that change the name, stamp contentVersion from getNextVersion.
 */
package ambience
package cms
package management

import cats.data.EitherT
import cats.implicits._
import com.elixirtech.arch.{ LogMessage, LoggingHelper2 }
import com.elixirtech.mongodb.Imports._
import com.elixirtech.mongodb.RichMongoCollection
import framework.{ DocumentManager2 => DM2, _ }
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser._
import monix.eval.Task
import monix.execution.Scheduler
import module.UserDB.User
import org.mongodb.scala.model.Sorts.{ ascending, descending }
import org.mongodb.scala._, bson._

class TemplatesManager (module: CMSManagementModule) extends
  AuditedUUIDDocumentManager2 with LoggingHelper2 with TemplatesNameUpdater with HREFUpdater.Provider {
  import com.elixirtech.coredata.{ JsonProcessor ⇒ JP }
  import Lenses._

  implicit val exeCxt: Scheduler = Scheduler.global

  lazy val cltn = new RichMongoCollection(module.mongoDB.database.getCollection[Document]("CMSTemplates"))
  lazy val uniqueKey = "uniqueKey"
  lazy val extension = ".cms-template.json"

  val auditAppender = module.auditAppender
  val auditComponent = module.AuditComponent

  // Strips the fields added by augmentation before a template is stored
  val UnAugmenter: Json ⇒ Json = {
    val actions = List(
      JP.Remove(JP.JsonPath("ownerName")),
      JP.Remove(JP.JsonPath("access.roleNames")),
    )
    // Partially applied, so the actions list is built once and each call runs both removals on the
    // Json it is given.
    JP.run(actions)(_)
  }

  /**
   * save calls this before standardSave when the template already has an _id, so the body passed
   * on carries no _id field.
   */
  def removeId(json: Json) = JP.run(JP.Remove(JP.JsonPath("_id")))(json)

  /**
   * The owner filter is ANDed with the id list, so ids the user does not own are skipped without
   * error. Any failure becomes one generic Left and the exception is dropped.
   */
  def deleteAll(user: User, uuids: Set[String]): Task[Either[LogMessage, Unit]] = {
    val in = Filters.in("_id", uuids.toSeq.map(u ⇒ BsonString(u)): _*)
    (for {
      _ ← logInfo(s"deleting $uuids")
      result ← cltn.deleteManyT(Filters.and(in, UUIDDocumentManager2.owner(user)))
    } yield Right(())).onErrorRecover {
        case _ ⇒ Left(LogMessage.Error("DeleteAll failed"))
    }
  }

  def get(user: User, names: Set[TemplateName]): Task[List[Json]] = {
    val idsFilter =
      Filters.in("name", names.map(n ⇒ BsonString(n.value)).toList : _*)

    for {
      reply ← cltn.findO(Filters.and(DM2.exists(uniqueKey), idsFilter), FindOptions(sorts = ascending("name"))).toListL
      // Documents whose JSON text fails to parse are dropped from the list, not reported.
      res = reply.map(_.toJson()).flatMap(parse(_).toOption)
    } yield res
  }

  def getAll(user: User) = for {
    filter ← URFilter2.getAccessFilter(user)
    info ← UserRoleInfo2.load
    reply ← cltn.findO(Filters.and(DM2.exists(uniqueKey), filter), FindOptions(sorts = ascending("name"))).toListL
    // URAugment2 adds the fields that UnAugmenter strips again on save.
    res = reply.flatMap(doc ⇒ parse(URAugment2(info, doc).toJson).toOption)
  } yield res

  def getByNames(user: User, names: Set[String]): Task[List[Json]] = {
    val namesFilter =
      Filters.in("name", names.map(n ⇒ BsonString(n)).toList : _*)

    for {
      reply ← cltn.findO(Filters.and(DM2.exists(uniqueKey), namesFilter), FindOptions(sorts = ascending("name"))).toListL
      res = reply.map(_.toJson()).flatMap(parse(_).toOption)
    } yield res
  }

  override
  def get(user: User) = for {
    filter ← URFilter2.getAccessFilter(user)
    info ← UserRoleInfo2.load
    reply ← cltn.findO(Filters.and(DM2.exists(uniqueKey), filter), FindOptions(sorts = ascending("name"))).toListL
    // The augmented documents are joined into one JSON array text and parsed once. If that parse
    // fails, the error is logged and an empty array is returned, so one bad document empties the
    // whole result.
    res = parse(reply.map(doc ⇒ URAugment2(info, doc).toJson).mkString("[", ",\n", "]")) match {
      case Left(err) ⇒
        log.error(s"Error parsing BSON json output: $err")
        Json.fromValues(Nil)
      case Right(json) ⇒
        json
    }
  } yield res

  override
  def get(user: User, uuid: String) =
    for {
      filter ← URFilter2.getAccessFilter(user)
      // The result is None when the id is missing, the user has no access, or the stored text does
      // not parse.
      optDoc ← cltn.findO(Filters.and(Filters.eq("_id", BsonString(uuid)), filter)).firstOptionL
    } yield optDoc.flatMap { doc ⇒ parse(doc.toJson).toOption }

  override
  def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    json.as[TemplateInfo].toOption match {
      // With no _id the template is new and goes straight to standardSave.
      case Some(templateInfo) => templateInfo._id match {
        case Some(id) => (for {
          // The stored copy is read through the access-filtered get, so a template the user cannot
          // see gives the Left "old version not found".
          oldVersion <- EitherT(get(user, id).map(_.flatMap(_.as[TemplateInfo].toOption).toRight(LogMessage.Error("old version not found"))))
          // Example: stored name "A" and incoming "A" saves normally. Incoming "B" first renames
          // references in pages, then saves only if newVersionRequired holds.
          res <- EitherT(templateInfo.name != oldVersion.name match {
            case false =>
              standardSave(user, UnAugmenter(removeId(json)))
            case true if TemplateInfo.newVersionRequired(oldVersion, templateInfo) =>{
              for {
                _ <- EitherT(Task.now(Right(log.info("New Version Required")).withLeft[LogMessage]))
                _ <- EitherT(updateTemplates(module.pagesManager)(user)(oldVersion.name, templateInfo.name))
                res <- EitherT(standardSave(user, UnAugmenter(removeId(json))))
              } yield res
            }.value
            case true =>
              // Only page references are updated here: the template is not re-saved, and the
              // incoming json is returned as is.
              updateTemplates(module.pagesManager)(user)(oldVersion.name, templateInfo.name).map(_.map(_ => json))
          })
        } yield res).value
        case None => standardSave(user, UnAugmenter(json))
      }
      case None =>
        Task.now(Left(LogMessage.Error("TemplateInfo encode failed")))
    }
  }

  /**
   * Lets save reach the base save without going through its own override again.
   */
  def standardSave(user: User, json: Json): Task[Either[LogMessage, Json]] =
    super.save(user, json)


  def update(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    val doc = Document(json.noSpaces)

    (for {
      optId ← extractId(doc)
      key ← extractKey(doc)
    } yield (optId, key)) match {
        case Right((optId, key)) ⇒
          optId match {
            // updatedJson(json) turns the LogMessage returned by the four-argument update into the
            // Either result.
            case Some(id) ⇒ super.update(user, id, key, doc).map(updatedJson(json))

            case _ ⇒
              Task.now(Left(LogMessage.Error(s"Update failed 'No _id found'")))
          }

        case Left(msg) ⇒
          Task.now(Left(msg))
    }
  }

  /**
   * Stamps owner and lastModified, then the version, and inserts with cltn directly instead of
   * super.add. Exceptions become Left through ErrorExplanation.
   */
  def addWithUUID(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] =
    (for {
      _ ← logInfo(s"inserting $key")
      finalDoc ← augmentVersion(user, doc.updated(
        "owner" → BsonString(user.id),
        "lastModified" → BsonDateTime(clock.now),
      ))
      result ← cltn.insertOneT(finalDoc)
    } yield Right(finalDoc)).onErrorHandle { ex ⇒ Left(ErrorExplanation("Add failed", ex)) }

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    (for {
      finalDoc ← EitherT.right[LogMessage](
        augmentVersion(user, doc)
      )
      res ← EitherT(
        super.add(user, key, finalDoc)
      )
    } yield res).value
  }

  /**
   * A missing name, or an old document the user cannot read, counts as "". When the names differ,
   * contentVersion is set to the next version for the new name. Otherwise the document's own
   * contentVersion is kept.
   */
  override def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] =
    for {
      name ← Task(doc.get[BsonString]("name").map(_.getValue).getOrElse(""))
      oldName ← get(user, id.getValue()).map(_.flatMap(Name.getOption(_)).getOrElse(""))
      updated ← if (name == oldName) {
        super.update(user, id, key, doc)
      } else {
        for {
          version ← getNextVersion(user, name).map(_.getOrElse(1))
          res ← super.update(user, id, key, doc.updated("contentVersion", version))
        } yield res
      }
    } yield updated

  def augmentVersion(user: User, doc: Document): Task[Document] = {
    for {
      // A document with no name is versioned under "".
      name ← Task(doc.get[BsonString]("name").map(_.getValue).getOrElse(""))
      next ← getNextVersion(user, name).map(_.getOrElse(1))
      _ ← logInfo(s"Template '$name' setting version: $next")
      finalDoc ← Task(doc.updated("contentVersion", next))
    } yield finalDoc
  }

  /**
   * No owner or access filter is applied, so versions count across every template with that name.
   * Example: stored versions 1, 2 and 5 give Some(6). No match, or a top document without an Int32
   * contentVersion, gives None, and callers use 1.
   */
  def getNextVersion(user: User, name: String): Task[Option[Int]] = {
    val nf = Filters.eq("name", BsonString(name))
    for {
      doc ← cltn.findO(nf, FindOptions(sorts = descending("contentVersion"))).firstOptionL
      version = doc
        .flatMap(_.get[BsonInt32]("contentVersion"))
        .map(_.getValue + 1)
    } yield version
  }

  override def filenameExtractor(json: Json): String = {
    val name = json.hcursor.downField("name").focus.flatMap(_.asString).getOrElse("unknown")
    // A contentVersion that is not an integer falls back to 1. Example: name "Home" with version 3
    // gives "Home-v3.cms-template.json".
    val version = json.hcursor.downField("contentVersion").focus.flatMap(_.asNumber.flatMap(_.toInt)).getOrElse(1).toString
    s"${name}-v$version$extension"
  }

}

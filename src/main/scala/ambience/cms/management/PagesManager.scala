/*
 * Manages CMS page documents in the "CMSPages" collection. It reads them through per-user access
 * filters, adds group and privilege display names, and saves them with a contentVersion that
 * counts up per page name. Every read converts each BSON document to a JSON string and parses it
 * with circe, and documents that fail to parse are dropped without error. Saves strip the added
 * display fields before handing off to the inherited save, and a rename first passes the new name
 * through updateNames against the templates manager. Bulk moves between templates or groups use
 * updateMany and stamp lastModified.
 */
package ambience.cms.management

import ambience.cms.{GroupId, Lenses, PageInfo}
import ambience.framework._
import ambience.module.AmbienceDB
import ambience.module.UserDB.User
import cats.data.EitherT
import com.elixirtech.api.AuditAPI
import com.elixirtech.arch.{LogMessage, LoggingHelper2}
import monix.eval.Task
import com.elixirtech.coredata.JsonProcessor._
import com.elixirtech.json.JsonLens
import com.elixirtech.mongodb.{FindOptions, RichMongoCollection}
import ambience.cms.management.PagesManager._
import io.circe.generic.auto._
import org.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32, BsonString, BsonValue}
import org.mongodb.scala.model.Filters.{and, eq => Meq, in, nin}
import io.circe.Json
import org.mongodb.scala.model.{Filters, Sorts, Updates}
import org.mongodb.scala.model.Updates.combine

class PagesManager(module: CMSManagementModule)
  extends AuditedUUIDDocumentManager2
    with LoggingHelper2
    with PagesNameUpdater
    with HREFUpdater.Provider {

  import module.mongoDB._
  import AmbienceDB.BsonTrue
  import DocumentManager2.exists
  import UUIDDocumentManager2.owner

  /**
   * Implicit scheduler used to run the Tasks built in this class; it is the shared global Monix
   * scheduler.
   */
  implicit val exeCxt: monix.execution.Scheduler = monix.execution.Scheduler.global

  /**
   * Lazy, so the collection is only looked up on first use; privilegeCltn is read only by
   * getPrivileges.
   */
  lazy val cltn = new RichMongoCollection(database.getCollection("CMSPages"))
  lazy val privilegeCltn = new RichMongoCollection(database.getCollection("Privileges"))

  /**
   * Field name passed to exists(...): most reads only return documents that carry this field.
   */
  lazy val uniqueKey = "uniqueKey"
  /**
   * Suffix appended by filenameExtractor.
   */
  lazy val extension = ".cms-page.json"

  val auditAppender: AuditAPI.AuditAppender = module.auditAppender

  val auditComponent: AuditAPI.Component = module.AuditComponent

  lazy val groupsManager = new GroupsManager(module)
  lazy val templatesManager = new TemplatesManager(module)

  // Strips the display-only fields added when pages are loaded
  val UnAugmenter =
    // run is partly applied here, so UnAugmenter is a Json-to-Json function. Its first three paths
    // are the fields that augment sets.
    run(
      List(
        Remove(JsonPath("privilegeName")),
        Remove(JsonPath("groupName")),
        Remove(JsonPath("groupUrlPrefix")),
        Remove(JsonPath("ownerName")),
        Remove(JsonPath("access.roleNames"))
      )) _

  /**
   * Used in save before re-saving a page that already has an _id.
   */
  def removeId(json:Json):Json = run(Remove(JsonPath("_id")))(json)

  /**
    * Delete all Pages identified by the given UUIDs
    *
    * @param user the details of the user performing the operation.
    * @param uuids The UUIDs of the pages to delete.
    * @return A Left LogMessage if the operation fails
    **/
  def deleteAll(user: User, uuids: Set[String]): Task[Either[LogMessage, Unit]] = {
    // Matches any of the given ids; an empty set matches nothing. The owner(user) clause below
    // means pages the user does not own are skipped silently.
    val in = Filters.in("_id", uuids.toSeq.map(BsonString(_)): _*)
    val ret: Task[Either[LogMessage, Unit]] = for {
      _ ← logInfo(s"deleting $uuids")
      _ ← cltn.deleteManyT(and(in, owner(user)))
    } yield Right(())

    // Any exception becomes the same generic Left, and its cause is discarded.
    ret.onErrorRecover { case _ ⇒ Left(LogMessage.Error("DeleteAll failed")) }
  }

  def getByGroup(groupId: GroupId): Task[List[Json]] = {
    val groupFilter = Filters.eq("group", BsonString(groupId.value))
    for {
      // No user access filter is applied here, unlike the overload below. Results are sorted by
      // name.
      reply ← cltn.findO(and(DocumentManager2.exists(uniqueKey), groupFilter), FindOptions.sorts(Sorts.ascending("name"))).toListL
      res = reply.map(_.toJson())
        .map(io.circe.parser.parse)
        .map(_.toOption)
        .flatten
    } yield res
  }

  def getByGroup(user: User, groupId: GroupId): Task[List[Json]] = {
    for {
      filter ← URFilter2.getAccessFilter(user)
      groupFilter = Filters.eq("group", BsonString(groupId.value))
      // Same query as the overload above, ANDed with the user's access filter.
      reply ← cltn.findO(and(filter, DocumentManager2.exists(uniqueKey), groupFilter), FindOptions.sorts(Sorts.ascending("name"))).toListL
      res = reply.map(_.toJson())
        .map(io.circe.parser.parse)
        .map(_.toOption)
        .flatten
    } yield res
  }

  def getByGroupName(groupId: GroupId, name: String): Task[Option[Json]] = {
    // Logged when the method is called, not when the returned Task runs.
    log.info(s"Loading Page with name:$name")
    val exists = DocumentManager2.exists(uniqueKey)
    val filters = and(
      exists,
      Filters.eq("group", BsonString(groupId.value)),
      Filters.eq("name", BsonString(name)),
      Filters.eq("enabled", BsonTrue)
    )

    for {
      // Among enabled pages with this group and name, the highest contentVersion wins; no match
      // yields None.
      findRslt ← cltn.findO(filters, FindOptions.sorts(Sorts.descending("contentVersion"))).firstOptionL
    } yield findRslt match {
      case None ⇒ None
      case Some(doc) ⇒ io.circe.parser.parse(doc.toJson()).toOption
    }
  }

  /**
    * Get a list of all the Pages that a User is allowed to see.
    *
    * @param user the details of the user performing this operation
    **/
  override def get(user: User): Task[Json] = {
    // Joins two queries. The first is pages in any group the user can load. The second is pages
    // the user owns in other groups, with their group blanked to "". Example: page A in visible
    // group g1 is included; page B owned by the user in unseen group g9 is included with group "".
    // Pages without a name sort as "".
    for {
      info ← UserRoleInfo2.load
      groupMap ← loadGroups(user)
      priv ← getPrivileges()
      groupIds <- Task.now(groupMap.keys.map(BsonString(_)).toList)
      pInGroups ← getPages(info, groupMap, getPrivilegeMap(priv), in("group", groupIds: _*))
      pNinGroups ← getPages(info, groupMap, getPrivilegeMap(priv),and(owner(user), nin("group", groupIds: _*))).map(removePageGroup)
      pages = (pInGroups ++ pNinGroups).sortBy(Lenses.Name.getOption(_).getOrElse(""))
    } yield Json.fromValues(pages)
  }

  /**
   * Applies URAugment2 and then augment to each document. The result is unsorted.
   */
  def getPages(info: UserRoleInfo2.Info, groupMap:Map[String,GroupInfo], privMap:Map[String,String], filters:Bson):Task[List[Json]] = for {
    // Matches only documents that carry uniqueKey.
    reply ← cltn.findO(and(filters, exists(uniqueKey))).toListL
    pages = reply
      .map(URAugment2(info))
      .map(doc ⇒ augment(groupMap, privMap, doc))
      .map(_.toJson())
      .flatMap(s ⇒ io.circe.parser.parse(s).toOption)

  } yield pages

  /**
   * Sets each page's group field to the empty string.
   */
  def removePageGroup(pages:List[Json]):List[Json] = pages.map( Lenses.Group.replace("") )


  def getAll(user: User): Task[List[Json]] = {
     for {
      filter ← URFilter2.getAccessFilter(user)
      info ← UserRoleInfo2.load
      // Sorted by name. Unlike get(user), no group or privilege names are added.
      reply ← cltn.findO(and(filter, exists(uniqueKey)), FindOptions.sorts(Sorts.ascending("name"))).toListL
      res = reply.map(URAugment2(info))
        .flatMap(d => io.circe.parser.parse(d.toJson()).toOption)
    } yield res
  }

  override def get(user: User, uuid: String): Task[Option[Json]] = {
    for {
      filter ← URFilter2.getAccessFilter(user)
      // None when the page is not visible to the user or its JSON does not parse.
      optDoc ← cltn.findO(and(filter, Meq("_id", BsonString(uuid)))).firstOptionL
    } yield optDoc.flatMap(d ⇒ io.circe.parser.parse(d.toJson()).toOption)
  }

  def getPrivileges(): Task[List[Json]] = for {
    reply ← privilegeCltn.findO( FindOptions.sorts(Sorts.ascending("name"))).toListL
    // Keeps only privileges whose string name starts with "page-"; documents without such a name
    // are dropped.
    filtered = reply.filter(_.get[BsonString]("name").map(_.getValue().startsWith("page-")).getOrElse(false))
    res = filtered.map(_.toJson())
      .map(io.circe.parser.parse)
      .map(_.toOption)
      .flatten
  } yield res

  def getPrivilegeMap(list:List[Json]):Map[String,String] =
    // Maps _id.$oid to name; entries missing either are dropped. With duplicate ids, the last one
    // wins in toMap.
    list.map( json ⇒
        OIdLens.getOption(json).flatMap{ id ⇒
          NameLens.getOption(json).map( name ⇒ id → name )
        }
      )
      .flatten
      .toMap


  def augment(groups: Map[String, GroupInfo], privileges:Map[String, String], doc: Document): Document = {
    // A group id missing from the map leaves groupName and groupUrlPrefix as "".
    val groupInfo = doc.get[BsonString]("group").flatMap(t ⇒ groups.get(t.getValue))
    // A missing privilege is written back as "", so every augmented page has a string privilege
    // field.
    val priv:String = doc.get[BsonString]("privilege").map(_.getValue()).getOrElse("")
    val privName:Option[String] = doc.get[BsonString]("privilege").flatMap(t ⇒ privileges.get(t.getValue))

    doc
      .updated("privilege", BsonString(priv))
      .updated("privilegeName", BsonString(privName.getOrElse("")))
      .updated("groupName", BsonString(groupInfo.map(_.name).getOrElse("")))
      .updated("groupUrlPrefix", BsonString(groupInfo.map(_.urlPrefix).getOrElse("")))
  }

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    json.as[PageInfo].toOption match {
      // No _id means a new page: it is stripped and saved as is. With an _id, the current stored
      // version is loaded first.
      case Some(pageInfo) ⇒ pageInfo._id match {
        case Some(id) ⇒ (for {
          // get applies the access filter, so a page the user cannot see fails here with "old
          // version not found".
          oldVersion ← EitherT(get(user, id).map(_.map(_.as[PageInfo].toOption).flatten.toRight(LogMessage.Error("old version not found"))))
          res ← if (pageInfo.name == oldVersion.name) {
            EitherT(standardSave(user, UnAugmenter(removeId(json))))
          } else {
            // On a rename, a save happens only when newVersionRequired says so. Otherwise only the
            // names are updated, and the input json is returned unsaved.
            if (PageInfo.newVersionRequired(oldVersion, pageInfo)) {
              log.info("New Version Required")
              for {
                _ ← EitherT(updateNames(module.templatesManager, user, oldVersion.name, pageInfo.name))
                res ← EitherT(standardSave(user, UnAugmenter(removeId(json))))
              } yield res
            } else {
              EitherT(updateNames(module.templatesManager, user, oldVersion.name, pageInfo.name).map(_.map(_ ⇒ json)))
            }
          }
        } yield res).value
        case None ⇒
          standardSave(user, UnAugmenter(json))
      }
      case None ⇒ Task.now(Left(LogMessage.Error("PageInfo encode failed")))
    }
  }

  /**
   * Calls the inherited save directly, bypassing the override above.
   */
  def standardSave(user: User, json: Json): Task[Either[LogMessage, Json]] = super.save(user, json)

  def addWithUUID(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    val ret: Task[Either[LogMessage, Document]] = for {
      _ ← logInfo(s"inserting $key")
      // owner and lastModified are set before the version is computed; the document is then
      // inserted directly rather than through super.add.
      finalDoc <- augmentVersion(user, doc.updated("owner" → BsonString(user.id),
        "lastModified" → BsonDateTime(clock.now)))
      _ ← cltn.insertOneT(finalDoc)
    } yield Right(finalDoc)

    // Insert or lookup errors become a Left carrying the exception.
    ret.onErrorHandle(ex ⇒ Left(ErrorExplanation("Add failed", ex)))
  }

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    (for {
      name ← EitherT.right(Task.now( doc.get[BsonString]("name").map(_.getValue()).getOrElse("")))
      groupId ← EitherT.right(Task.now( GroupId( doc.get[BsonString]("group").map(_.getValue()).getOrElse("") )))
      currGroup ← EitherT.right(getCurrentGroup(user,name).map( _.getOrElse(GroupId("")) ))
      // Only contentVersion is changed before handing off to super.add.
      finalDoc ← EitherT.right( augmentVersion(user,doc) )
      res ← EitherT( super.add(user,key,finalDoc) )
    } yield res).value
  }

  override def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    for {
      _ ← logInfo(s"update called $id")
      name ← Task( doc.get[BsonString]("name").map(_.getValue()).getOrElse("") )
      version ← getNextVersion(user,name).map(_.getOrElse(1))
      // contentVersion becomes one more than the highest stored version for this name, a count
      // that includes this page itself. A stored version of 3 becomes 4.
      updated <- super.update(user, id, key, doc.updated("contentVersion", version))
    } yield updated
  }

  def debug(msg:String):Task[Either[LogMessage, Unit]] = {
    log.info(msg)
    Task.now(Right(()))
  }

  def update(user:User, json:Json):Task[Either[LogMessage, Json]]  = {
    // Both the id and the key must extract; the first failure is returned as a Left.
    val doc:Document = Document(json.noSpaces)
    val unpacked = extractId(doc).flatMap( optId ⇒ extractKey(doc).map( key ⇒ (optId, key)))
    unpacked match {
      case Left(msg) ⇒ Task.now(Left(msg))
      case Right((optId, key)) ⇒ optId match {
        case None ⇒ Task.now(Left(LogMessage.Error("Update failed 'No _id found'")))
        // Calls super.update directly, so contentVersion is not bumped here, unlike the override
        // above.
        case Some(id) ⇒ super.update(user, id, key, doc).map(updatedJson(json))
      }
    }
  }

  /**
   * If the highest-version document with this name holds 2 and 5, next is 6. No match, or a
   * non-Int32 value in that document, gives 1.
   */
  def augmentVersion(user:User, doc:Document):Task[Document] = for {
    name ← Task( doc.get[BsonString]("name").map(_.getValue()).getOrElse("") )
    next ← getNextVersion(user, name).map(_.getOrElse(1))
    _ ← logInfo(s"Page '$name' setting version: $next")
    finalDoc ← Task( doc.updated("contentVersion", next))
  } yield finalDoc

  /**
   * Rewrites every page that uses oldTemplate, whatever its owner. A failure is returned as a
   * LogMessage instead of failing the Task.
   */
  def updatePagesTemplate(user: User, oldTemplate: String, newTemplate: String): Task[LogMessage] = {
    val filter = Filters.eq("template", BsonString(oldTemplate))
    val updates = combine(Updates.set("template", newTemplate), Updates.set("lastModified", BsonDateTime(System.currentTimeMillis())))

    val ret: Task[LogMessage] = for {
      _ ← logInfo(s"updating pages oldTemplate=$oldTemplate to newTemplate=$newTemplate")

      res ← cltn.updateManyT(filter, updates)
    } yield LogMessage.None

    ret.onErrorHandle { ex ⇒
      ErrorExplanation(s"updating pages oldTemplate=$oldTemplate to newTemplate=$newTemplate", ex)
    }
  }

  /**
   * Moves all pages in oldGroup to newGroup. pageName is only used to clear the start page of
   * oldGroup, and only after the update succeeds.
   */
  def updatePagesGroup(oldGroup:GroupId, newGroup:GroupId, pageName:String):Task[LogMessage] = {
    val filter = Filters.eq("group", BsonString(oldGroup.value))
    val updates = combine(Updates.set("group", newGroup.value),
      Updates.set("lastModified", BsonDateTime(System.currentTimeMillis())))

    val ret: Task[LogMessage] = for {
      _ ← logInfo(s"updating pages oldGroup=$oldGroup to newGroup=$newGroup")
      res ← cltn.updateManyT(filter, updates)
    } yield LogMessage.None

    ret.onErrorHandle { ex ⇒
      ErrorExplanation(s"updating pages oldGroup=$oldGroup to newGroup=$newGroup", ex)
    }.flatMap{
      case LogMessage.None => groupsManager.clearStartPage(oldGroup,pageName)
      case logMessage: LogMessage => Task.now(logMessage)
    }
  }

  /**
   * Groups lacking a string _id, name or urlPrefix are skipped. A non-array reply gives an empty
   * map.
   */
  def loadGroups(user: User): Task[Map[String, GroupInfo]] = for {
    json <- groupsManager.get(user)
    groups = json.asArray.map { arr ⇒
      arr.toList.flatMap { j ⇒ for {
        id ← j.hcursor.downField("_id").focus.flatMap(_.asString)
        name ← j.hcursor.downField("name").focus.flatMap(_.asString)
        urlPrefix ← j.hcursor.downField("urlPrefix").focus.flatMap(_.asString)
      } yield (id, GroupInfo(id, name, urlPrefix))
      }
    }.getOrElse(Nil).toMap
  } yield groups

  def getNextVersion(user: User, name: String): Task[Option[Int]] = {
    val nf: Bson = Meq("name", BsonString(name))
    for {
      // Searches all pages with this name, whatever their group or owner.
      optDoc <- cltn.findO( nf , FindOptions.sorts(Sorts.descending("contentVersion"))).firstOptionL
      result = optDoc.flatMap(doc ⇒ doc.get[BsonInt32]("contentVersion").map(_.getValue()).map(_ + 1))
    } yield result
  }

  def getCurrentGroup(user: User, name:String):Task[Option[GroupId]] = {
    val nf: Bson = Meq("name", BsonString(name))
    for {
      filter ← URFilter2.getAccessFilter(user)
      // The group of the highest-version page with this name that is visible to the user.
      optDoc <- cltn.findO(and( filter, nf ) , FindOptions.sorts(Sorts.descending("contentVersion"))).firstOptionL
      result = optDoc.flatMap(doc ⇒ doc.get[BsonString]("group").map(_.getValue()).map( GroupId(_) ))
    } yield result
  }

  /**
   * Same bulk move as updatePagesGroup, but it takes plain strings and does not clear a start
   * page.
   */
  def updatePagesByGroup(user: User, oldGroup: String, newGroup: String): Task[LogMessage] = {
    val filter = Filters.eq("group", BsonString(oldGroup))
    val updates = combine(Updates.set("group", newGroup), Updates.set("lastModified", BsonDateTime(System.currentTimeMillis())))

    val ret: Task[LogMessage] = for {
      _ ← logInfo(s"updating pages oldGroup=$oldGroup to newGroup=$newGroup")

      res ← cltn.updateManyT(filter, updates)
    } yield LogMessage.None

    ret.onErrorHandle { ex ⇒
      ErrorExplanation(s"updating pages oldGroup=$oldGroup to newGroup=$newGroup", ex)
    }
  }

  override def filenameExtractor(json:Json):String = {
    // "home" with contentVersion 3 gives "home-v3.cms-page.json".
    val name:String = json.hcursor
      .downField("name").focus
      .flatMap(_.asString)
      .getOrElse("unknown")

    // A missing or non-integral contentVersion falls back to 1.
    val version:String = json.hcursor
      .downField("contentVersion").focus
      .flatMap{ json ⇒ json.asNumber.flatMap( number ⇒ number.toInt ) }
      .getOrElse(1).toString
    name+"-v"+version+extension
  }

}

object PagesManager {
  /**
   * Reads _id.$oid, the form an ObjectId takes in the JSON that toJson produces. getPrivilegeMap
   * uses it to key privileges.
   */
  val OIdLens = JsonLens.root.selectDynamic("_id").selectDynamic("$oid").string
  val NameLens = JsonLens.root.selectDynamic("name").string

  /**
   * Group fields that loadGroups takes from the groups manager and that augment copies into pages.
   */
  final case class GroupInfo(id: String, name: String, urlPrefix: String)
}

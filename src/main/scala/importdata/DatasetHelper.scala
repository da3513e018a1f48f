/*
 * Creates a dataset record over an import's target unless another target already holds the name. A
 * lookup by name decides whether to accept, refuse or insert.
 */
package importdata

import ambience.api.Datasets.Name
import ambience.datasets.Collections.datasets
import ambience.importdata.ImportModel.ItemImportSettings
import ambience.module.UserDB.User
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

object DatasetHelper {

  /** The named dataset over the import's target; a name another target's dataset has is refused. */
  def create(user: User, name: Name, is: ItemImportSettings): Task[Either[String, Unit]] =
    datasets.findOneO(Filters.eq("name", name.value)).firstOptionL.flatMap {
      // A dataset of the same name over the same database and collection counts as success, so
      // repeating the call adds no second record.
      case Some(d) if d.get("database").contains(BsonString(is.database)) && d.get("collection").contains(BsonString(is.collection)) =>
        Task.now(Right(()))
      case Some(_) => Task.now(Left(s"Dataset ${name.value} already exists"))
      case None =>
        datasets.insertOneT(Document("_id" -> BsonObjectId(), "name" -> name.value, "database" -> is.database, "collection" -> is.collection,
          "owner" -> user.id, "enabled" -> true, "lastModified" -> BsonDateTime(System.currentTimeMillis))).as(Right(()))
    }
}

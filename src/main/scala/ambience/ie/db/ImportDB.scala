package ambience.ie.db

import scala.jdk.CollectionConverters._

import ambience.module.UserDB.User
import com.elixirtech.mongodb.MongoDB
import com.mongodb.MongoBulkWriteException
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.MongoCollection
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, InsertManyOptions}

/** Imports in MongoDB: temp collections in the program's database, targets in any database. */
class ImportDB(mongoDB: MongoDB) {
  private def temp(name: String)                            = mongoDB.database.getCollection(name)
  private def target(database: String, collection: String) = mongoDB.client.getDatabase(database).getCollection(collection)
  private def insertedIds(tempCollection: String)           = s"$tempCollection-inserted"

  def deleteTempCollection(name: String): Task[Unit] = Task.fromReactivePublisher(temp(name).drop()).void

  def clearData(database: String, collection: String): Task[Unit] =
    Task.fromReactivePublisher(target(database, collection).deleteMany(Document())).void

  /** Copies the target into a temp collection; emits the count. */
  def storeCollectionToTempData(database: String, collection: String, tempCollection: String, user: User): Observable[Long] =
    copy(target(database, collection), temp(tempCollection), identity, _ => Task.unit)

  /** Stores the temp documents, each through fn, into the target; the _ids stored are noted for deleteInsertedData. */
  def storeTempDataToCollection(database: String, collection: String, tempCollection: String, user: User, fn: Document => Document): Observable[Long] = {
    val noted = temp(insertedIds(tempCollection))
    def note(docs: Seq[Document]) =
      if (docs.isEmpty) Task.unit else Task.fromReactivePublisher(noted.insertMany(docs.map(d => Document("_id" -> d("_id"))))).void
    Observable.fromTask(deleteTempCollection(insertedIds(tempCollection))).flatMap(_ => copy(temp(tempCollection), target(database, collection), fn, note))
  }

  /** Takes out of the target what the last storeTempDataToCollection from tempCollection stored. */
  def deleteInsertedData(database: String, collection: String, tempCollection: String): Task[Unit] =
    Observable.fromReactivePublisher(temp(insertedIds(tempCollection)).find()).bufferTumbling(1000)
      .mapEval(ids => Task.fromReactivePublisher(target(database, collection).deleteMany(Filters.in("_id", ids.map(_("_id")): _*))))
      .completedL >> deleteTempCollection(insertedIds(tempCollection))

  // Unordered batches, so every duplicate _id is reported; what a failed batch did store is still noted.
  private def copy(from: MongoCollection[Document], to: MongoCollection[Document], fn: Document => Document,
                   note: Seq[Document] => Task[Unit]): Observable[Long] =
    Observable.fromReactivePublisher(from.find()).map(fn).bufferTumbling(1000).mapEval { batch =>
      Task.fromReactivePublisher(to.insertMany(batch, InsertManyOptions().ordered(false))).onErrorHandleWith {
        case e: MongoBulkWriteException =>
          val failed = e.getWriteErrors.asScala.map(_.getIndex).toSet
          note(batch.zipWithIndex.collect { case (d, i) if !failed(i) => d }) >> Task.raiseError(e)
      } >> note(batch).as(batch.size.toLong)
    }.foldLeft(0L)(_ + _)
}

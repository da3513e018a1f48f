/*
 * Runs an export's aggregation pipeline on the database and collection the export names.
 */
package ambience.exportdata

import com.elixirtech.mongodb.MongoDB
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** The documents exports read, from MongoDB. */
class ExportDB(mongoDB: MongoDB) {
  def getAggregate(info: ExportInfo): Observable[Document] =
    // Nothing is queried until the Observable is subscribed.
    Observable.fromReactivePublisher(mongoDB.client.getDatabase(info.database).getCollection(info.collection).aggregate(info.pipeline))
}

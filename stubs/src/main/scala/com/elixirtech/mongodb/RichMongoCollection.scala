// Stand-in for the maker's collection wrapper: finds as monix Observables, writes as Tasks.
package com.elixirtech.mongodb

import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.{MongoCollection, SingleObservable}
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document

final case class FindOptions(projection: Option[Bson] = None, sorts: Bson = new BsonDocument())

object FindOptions {
  def sorts(sorts: Bson): FindOptions = FindOptions(sorts = sorts)
}

class RichMongoCollection(val collection: MongoCollection[Document]) {

  def findO(filter: Bson = new BsonDocument(), options: FindOptions = FindOptions()): Observable[Document] = {
    val found = collection.find(filter).sort(options.sorts)
    Observable.fromReactivePublisher(options.projection.fold(found)(found.projection))
  }

  def findO(options: FindOptions): Observable[Document] = findO(new BsonDocument(), options)

  def findOneO(filter: Bson): Observable[Document] = Observable.fromReactivePublisher(collection.find(filter).limit(1))

  private def single[A](obs: SingleObservable[A]): Task[A] = Task.fromReactivePublisher(obs).map(_.get)

  def insertOneT(doc: Document) = single(collection.insertOne(doc))
  def updateOneT(filter: Bson, update: Bson) = single(collection.updateOne(filter, update))
  def updateManyT(filter: Bson, update: Bson) = single(collection.updateMany(filter, update))
  def replaceOneT(filter: Bson, doc: Document) = single(collection.replaceOne(filter, doc))
  def deleteOneT(filter: Bson) = single(collection.deleteOne(filter))
  def deleteManyT(filter: Bson) = single(collection.deleteMany(filter))
}

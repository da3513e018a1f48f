package importdata

import java.time.Instant

import scala.util.Try

import ambience.importdata.ImportModel.ItemImportSettings
import ambience.module.UserDB.User
import org.bson.{BsonBoolean, BsonDateTime, BsonDouble, BsonInt32, BsonInt64, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

/** What an item asks of each document: its fields (and _id) only, text read as the type each names. */
class DocumentTransformer(user: User, is: ItemImportSettings) {

  def transform(doc: Document): Document =
    Document(doc.get("_id").map("_id" -> _).toList ++ is.fields.filter(_.name != "_id").flatMap(f => doc.get(f.name).map(f.name -> as(f.tpe, _))))

  // Text that doesn't read as the type stays text.
  private def as(tpe: String, v: BsonValue): BsonValue = v match {
    case s: BsonString =>
      val t = s.getValue.trim
      Try[BsonValue](tpe match {
        case "int32"     => BsonInt32(t.toInt)
        case "int64"     => BsonInt64(t.toLong)
        case "double"    => BsonDouble(t.toDouble)
        case "boolean"   => BsonBoolean(t.toBoolean)
        case "date_time" => BsonDateTime(Instant.parse(t).toEpochMilli)
        case _           => s
      }).getOrElse(s)
    case _ => v
  }
}

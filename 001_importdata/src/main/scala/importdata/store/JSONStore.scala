package importdata.store

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import scala.jdk.CollectionConverters._
import scala.util.Try

import importdata.StoreDataHandler
import importdata.StoreDataHandler.Context
import monix.eval.Task
import org.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

/** A json upload: an array of objects (arrays in it flattened), JSON lines, or one object. */
object JSONStore {
  def run(cxt: Context): Task[Either[String, Long]] =
    StoreDataHandler.store(cxt) { file =>
      val text = new String(Files.readAllBytes(file.toPath), UTF_8).trim
      val docs =
        if (text.startsWith("[")) objects(BsonArray.parse(text))
        else Try(text.linesIterator.map(_.trim).filter(_.nonEmpty).map(Document(_)).toList).getOrElse(List(Document(text)))
      List(cxt.colName -> docs)
    }

  private def objects(v: BsonValue): List[Document] =
    if (v.isArray) v.asArray.getValues.asScala.toList.flatMap(objects) else List(Document(v.asDocument))
}

package importdata.store

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import scala.jdk.CollectionConverters._

import importdata.StoreDataHandler
import importdata.StoreDataHandler.Context
import monix.eval.Task
import org.bson.{BsonType, BsonValue}
import org.bson.codecs.{BsonValueCodec, DecoderContext}
import org.bson.json.JsonReader
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * A json upload: JSON values one after another (JSON lines, pretty-printed objects, arrays of
 * objects, arrays in them flattened). Text that doesn't parse fails the whole store.
 */
object JSONStore {
  def run(cxt: Context): Task[Either[String, Long]] =
    StoreDataHandler.store(cxt) { file =>
      val reader = new JsonReader(new String(Files.readAllBytes(file.toPath), UTF_8))
      val codec  = new BsonValueCodec()
      val values = Iterator.continually(reader.readBsonType()).takeWhile(_ != BsonType.END_OF_DOCUMENT)
        .map(_ => codec.decode(reader, DecoderContext.builder().build())).toList
      List(cxt.colName -> values.flatMap(objects))
    }

  private def objects(v: BsonValue): List[Document] =
    if (v.isArray) v.asArray.getValues.asScala.toList.flatMap(objects) else List(Document(v.asDocument))
}

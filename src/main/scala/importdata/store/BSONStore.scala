package importdata.store

import java.nio.{ByteBuffer, ByteOrder}
import java.util.Arrays

import scala.util.Try

import importdata.StoreDataHandler
import importdata.StoreDataHandler.Context
import monix.eval.Task
import org.bson.BsonBinaryReader
import org.bson.codecs.{BsonDocumentCodec, DecoderContext}
import org.mongodb.scala.bson.collection.immutable.Document

/** A bson upload: a stream of documents, or one array (a document keyed "0", "1", ...) of them. */
object BSONStore {
  def run(cxt: Context): Task[Either[String, Long]] =
    StoreDataHandler.store(cxt) { file =>
      val records = recordsInDocument(java.nio.file.Files.readAllBytes(file.toPath)).map(docs => arrayItems(docs).getOrElse(docs))
      List(cxt.colName -> records.getOrElse(throw new IllegalArgumentException("Can't read bson records")))
    }

  private val codec = new BsonDocumentCodec()

  /** The documents laid end to end in the bytes, each led by its length. */
  def recordsInDocument(bytes: Array[Byte]): Option[List[Document]] = Try {
    val lengths = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    List.unfold(0) { pos =>
      Option.when(pos < bytes.length) {
        val len = lengths.getInt(pos)
        require(len >= 5 && len <= bytes.length - pos, "bad bson length")
        val reader = new BsonBinaryReader(ByteBuffer.wrap(Arrays.copyOfRange(bytes, pos, pos + len)))
        (Document(codec.decode(reader, DecoderContext.builder.build)), pos + len)
      }
    }
  }.toOption.filter(_.nonEmpty)

  def recordsInArray(bytes: Array[Byte]): Option[List[Document]] = recordsInDocument(bytes).flatMap(arrayItems)

  /** The documents of a lone array document, if the documents are one. */
  private def arrayItems(docs: List[Document]): Option[List[Document]] = Some(docs).collect {
    case List(array) if array.toList.zipWithIndex.forall { case ((k, v), i) => k == i.toString && v.isDocument } =>
      array.values.map(v => Document(v.asDocument)).toList
  }
}

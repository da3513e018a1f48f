package ambience.ud.store

import java.io.OutputStream
import java.security.MessageDigest

import com.elixirtech.arch.{DataBytes, FullDataBytes, LogMessage}
import io.circe.{Codec, Json}
import io.circe.generic.semiauto.deriveCodec
import io.circe.syntax._
import monix.eval.Task

import ambience.framework.ErrorExplanation
import ambience.module.UserDB.User
import ambience.ud.UDManager
import ambience.ud.UploadModule.UploadInfo
import Store.FileInfo

/** A store that keeps an upload's bytes and finds them again from the JSON its write answered. */
abstract class BytesStore extends Store {
  /** Keeps the bytes, answering the JSON fields that say where they are. */
  protected def put(bytes: Array[Byte]): Task[List[(String, Json)]]

  /** The bytes the JSON points at in this store, None when it doesn't hold them. */
  protected def get(json: Json): Task[Option[Array[Byte]]]

  private given Codec[FileInfo] = deriveCodec

  def write(user: User, manager: UDManager, info: UploadInfo): Task[Either[LogMessage, Json]] = {
    val bytes = info.data.bytes
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes).map("%02x".format(_)).mkString
    put(bytes).map(where => Right(Json.obj(("fileInfo" -> FileInfo(info.filename, info.contentType, digest).asJson) :: where*)))
      .onErrorHandle(ex => Left(ErrorExplanation(s"Can't store ${info.filename}", ex)))
  }

  private def bytesOf(json: Json): Task[Array[Byte]] = get(json).flatMap {
    case Some(bytes) => Task.now(bytes)
    case None        => Task.raiseError(new NoSuchElementException(s"Not in this store: ${json.noSpaces}"))
  }

  def read(user: User, json: Json): Task[DataBytes] = bytesOf(json).map(FullDataBytes(_))

  def readToOutputStream(json: Json, os: OutputStream): Task[Unit] = bytesOf(json).map(os.write)

  def getFileInfo(json: Json): Option[FileInfo] = json.hcursor.get[FileInfo]("fileInfo").toOption
}

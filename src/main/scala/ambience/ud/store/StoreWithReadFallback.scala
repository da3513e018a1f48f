/*
 * Combines two stores. Writes and file info go to store. Reads try store first and repeat on
 * fallback only when store raises NoSuchElementException.
 */
package ambience.ud.store

import java.io.OutputStream

import com.elixirtech.arch.{DataBytes, LogMessage}
import io.circe.Json
import monix.eval.Task

import ambience.module.UserDB.User
import ambience.ud.UDManager
import ambience.ud.UploadModule.UploadInfo

/** Writes to store; reads from fallback what store doesn't hold. */
trait StoreWithReadFallback extends Store {
  val store: Store
  val fallback: Store

  def write(user: User, manager: UDManager, info: UploadInfo): Task[Either[LogMessage, Json]] = store.write(user, manager, info)

  def read(user: User, json: Json): Task[DataBytes] =
    // Any other error from store passes through unchanged, as does any error from fallback.
    store.read(user, json).onErrorRecoverWith { case _: NoSuchElementException => fallback.read(user, json) }

  def readToOutputStream(json: Json, os: OutputStream): Task[Unit] =
    store.readToOutputStream(json, os).onErrorRecoverWith { case _: NoSuchElementException => fallback.readToOutputStream(json, os) }

  def getFileInfo(json: Json): Option[Store.FileInfo] = store.getFileInfo(json)
}

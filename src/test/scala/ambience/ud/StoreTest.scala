/*
 * Tests each ordering of the upload Store for write and read-back, reading across orderings, the
 * chunk count of a chunked upload, reading to a stream, and the file info kept with an upload.
 */
package ambience.ud

import java.io.ByteArrayOutputStream

import ambience.TestEnv._
import ambience.module.UserDB.User
import ambience.ud.UploadModule.UploadInfo
import ambience.ud.store.Store
import com.elixirtech.arch.FullDataBytes
import io.circe.Json
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The tests' settings name a location, so apply() and etl() put the binary store first; the other
// order is built from Store's own classes, as the factories build it when the setting is unset.
class StoreTest {
  server
  private val user = User("admin", "Admin", Nil, Nil)
  /**
   * Uploads text as "a.txt" with type text/plain and returns the JSON descriptor. `.get` throws on
   * a failed write.
   */
  private def upload(s: Store, text: String) =
    run(s.write(user, new UDManager, UploadInfo("a.txt", "text/plain", FullDataBytes(text.getBytes)))).toOption.get
  private def readBack(s: Store, json: Json) = new String(run(s.read(user, json)).bytes)

  @Test def writesAndReadsBackInEachOrderWithFallback(): Unit = {
    // 2500 characters cycling through a to z, long enough to span several chunks.
    val text = (0 until 2500).map(i => ('a' + i % 26).toChar).mkString
    // Store(), Store.etl() and both explicit orderings must each read back exactly what they
    // wrote.
    for (s <- List(Store(), Store.etl(), new Store.UDWithBinStore, new Store.ETLUDWithBinStore))
      assertEquals(text, readBack(s, upload(s, text)))
    val bin = upload(Store.etl(), "bin")
    val etl = upload(new Store.ETLUDWithBinStore, "etl")
    // The upload written by Store.etl() is in the binary store, so its descriptor has the location
    // "uploads".
    assertEquals(Some("uploads"), bin.hcursor.get[String]("location").toOption)
    // The chunked upload of the 2500-character text is stored as 3 rows in UploadDownloadChunk,
    // found by the descriptor's chunkId.
    assertEquals(3L, run(collection("UploadDownloadChunk").findO(org.mongodb.scala.model.Filters.eq("fileId", upload(new Store.ETLUDWithBinStore, text).hcursor.get[String]("chunkId").toOption.get)).countL))
    assertEquals("bin", readBack(new Store.UDWithBinStore, bin))
    // Each store can read the other ordering's upload.
    assertEquals("etl", readBack(Store.etl(), etl))
    // Store() cannot read the chunked upload, and the read throws NoSuchElementException.
    assertThrows(classOf[NoSuchElementException], () => readBack(Store(), etl))
  }

  @Test def readsToOutputStreamAndGivesFileInfo(): Unit = {
    val json = upload(Store(), "hello")
    val os   = new ByteArrayOutputStream
    assertEquals(Some("uploads"), json.hcursor.get[String]("location").toOption)
    run(new Store.UDWithBinStore().readToOutputStream(json, os))
    assertEquals("hello", os.toString)
    // File info returns the name, content type and a digest recorded with the upload.
    assertEquals(Some(Store.FileInfo("a.txt", "text/plain", "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824")), Store().getFileInfo(json))
    // A descriptor holding only a chunkId yields no file info.
    assertEquals(None, Store().getFileInfo(Json.obj("chunkId" -> Json.fromString("x"))))
  }
}

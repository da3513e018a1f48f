/*
 * Tests the MP3dCity explorer provider's save rules and the proxy route that serves 3D city files.
 * The server is started when the test instance is built. The proxy test writes a file into the
 * served directory, fetches it over HTTP as admin, and watches the token the route keeps in the
 * user's settings.
 */
package ambience.gis

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.Files

import ambience.TestEnv._
import ambience.gis.explorer.ProxyRoute
import ambience.gis.explorer.provider.MP3dCity
import ambience.gis.provider.mp3dcity.Model._
import ambience.module.UserDB
import com.elixirtech.arch.Elixir
import io.circe.Json
import io.circe.syntax._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.collection.immutable.Document

class ExplorerTest {
  // Starting the server in the constructor makes it ready before the provider and collection below
  // are created.
  server
  private val mp    = new MP3dCity
  private val admin = UserDB.User("admin", "Admin", Nil, Nil)
  private val col   = collection("GISExplorer")

  @Test def blankExplorerIsSavedOnlyByItsOwnerWithAMapInfo(): Unit = {
    assertEquals(Right(MapInfo.default), mp.default.hcursor.get[MapInfo]("mapInfo"))
    val id = java.util.UUID.randomUUID.toString
    // Stores a blank explorer owned by admin and named "city", under an _id chosen here so the
    // edits can target it.
    run(col.insertOneT(Document(mp.blankExplorer(admin, "city").deepMerge(Json.obj("_id" -> id.asJson)).noSpaces)))
    val mapInfo = MapInfo(CameraPosition(1.5, 103.8, 500, 0, -45, 0), Nil)
    val edit    = Json.obj("_id" -> id.asJson, "name" -> "renamed".asJson, "mapInfo" -> mapInfo.asJson)
    // Saving as a different user id is refused.
    assertTrue(run(mp.save(admin.copy(id = "guest"), edit)).isLeft)
    // An edit without mapInfo fails with this fixed message.
    assertEquals(Left("Problem updating document on save"), run(mp.save(admin, edit.mapObject(_.remove("mapInfo")))))
    assertEquals(Right(()), run(mp.save(admin, edit)))
    val stored = io.circe.parser.parse(run(col.findOneO(Document("_id" -> id)).firstL).toJson()).toOption.get
    assertEquals(Right(mapInfo), stored.hcursor.get[MapInfo]("mapInfo"))
    // The edit asked for "renamed", but the stored name stays "city", so save does not change the
    // name.
    assertEquals(Right("city"), stored.hcursor.get[String]("name"))
    val layer = Json.obj("url" -> "u".asJson, "name" -> "n".asJson, "active" -> true.asJson)
    // This layer object fails to decode as a Layer.
    assertTrue(layer.as[Layer].isLeft)
  }

  @Test def proxyFetchesFilesWithAKeptTokenUntilItExpires(): Unit = {
    Files.writeString(oneMap3DFiles.resolve("tiles.json"), """{"tiles":1}""")
    // Each fetch sends the X-User header naming admin, and the route serves the file from its
    // configured directory.
    def fetch() = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s"http://localhost:${server.boundPort}/gis-explorer/3dcity/tiles.json"))
      .header("X-User", "admin").build(), HttpResponse.BodyHandlers.ofString()).body
    val userDB = Elixir.get[UserDB]
    def kept() = run(userDB.getSetting(admin, ProxyRoute.USER_SETTING_KEY)).get
    assertEquals("""{"tiles":1}""", fetch())
    val first = kept()
    assertEquals("""{"tiles":1}""", fetch())
    // A second fetch reuses the kept token, so the stored setting is unchanged.
    assertEquals(first, kept())
    // Rewrites the stored expiry timestamp to "1", a time already past, so the next fetch must
    // replace the token.
    val expired = first.replaceAll("\"expiry_timestamp\":\"\\d+\"", "\"expiry_timestamp\":\"1\"")
    run(userDB.setSetting(admin, ProxyRoute.USER_SETTING_KEY, expired))
    assertEquals("""{"tiles":1}""", fetch())
    // After the expired token is used, the route stores a new setting.
    assertNotEquals(expired, kept())
  }
}

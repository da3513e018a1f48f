/*
 * Round-trips the export model's circe codecs and the workflow ChainType codec through JSON,
 * checking the encoded shape along the way.
 */
package ambience.developer

import ambience.developer.`export`._
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import workflow.model.{Chain, ChainType, GuardChain}

class ExportCodecsTest {
  @Test def dashboardAndEtlDatasetGoThroughJsonAndBack(): Unit = {
    // Pages are keyed by id, and each view wraps a DashboardViewJson under the field "view".
    val dashboard = Dashboard(Map("p1" -> DashboardPage("Sales", List(DashboardView(DashboardViewJson("orders", "2024")), DashboardView(DashboardViewJson("stock", ""))))))
    val json = dashboard.asJson
    assertEquals(Some("orders"), json.hcursor.downField("pages").downField("p1").downField("views").downN(0).downField("view").downField("datasetName").as[String].toOption)
    assertEquals(Right(dashboard), json.as[Dashboard])
    val etl = ETLDataset("etl", "cs1", "c1")
    // The expected JSON is wrapped in Right because parse returns an Either, so the two sides
    // compare as values of the same type.
    assertEquals(parse("""{"datasetType":"etl","chainset":"cs1","chain":"c1"}"""), Right(etl.asJson))
    assertEquals(Right(etl), etl.asJson.as[ETLDataset])
    // Without chainset and chain, decoding as ETLDataset fails.
    assertTrue(Json.obj("datasetType" -> Json.fromString("etl")).as[ETLDataset].isLeft)
  }

  @Test def chainTypeGoesThroughJsonAndBack(): Unit = {
    List[ChainType](Chain, GuardChain).foreach(ct => assertEquals(Right(ct), ct.asJson.as[ChainType]))
    // The ascription selects the ChainType encoder, which writes each case as an object keyed by
    // its name with an empty object as the value.
    assertEquals(Json.obj("GuardChain" -> Json.obj()), (GuardChain: ChainType).asJson)
  }
}

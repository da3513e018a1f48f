/*
 * Defines the saved state of a 3D city map explorer: an explorer record names its dataset and
 * holds a MapInfo, which pairs one camera position with an ordered list of layers. MapInfo,
 * CameraPosition and Layer get circe codecs derived from their fields, so JSON keys match the
 * field names.
 */
package ambience.gis.provider.mp3dcity

import ambience.gis.Model.{DatasetId, ExplorerId, ExplorerName, ProviderId}
import io.circe.{Decoder, Encoder}

object Model {

  val version = "1.0"

  /**
   * Backticks are required because a Scala identifier cannot start with a digit.
   */
  val `3dCityProvider` = ProviderId("3DCity")

  final case class GIS3dCityExplorer(
      _id: ExplorerId,
      name: ExplorerName,
      provider: ProviderId,
      owner: String,
      datasetId: DatasetId,
      mapInfo: MapInfo)

  object MapInfo {
    /**
     * Starting state with every camera coordinate and angle at zero and no layers.
     */
    val default = MapInfo(CameraPosition(0, 0, 0, 0, 0, 0), Nil)
    implicit val encoder: Encoder[MapInfo] = Encoder.AsObject.derived[MapInfo]
    implicit val decoder: Decoder[MapInfo] = Decoder.derived[MapInfo]
  }

  case class MapInfo(position: CameraPosition, layers: List[Layer])

  object CameraPosition {
    implicit val encoder: Encoder[CameraPosition] = Encoder.AsObject.derived[CameraPosition]
    implicit val decoder: Decoder[CameraPosition] = Decoder.derived[CameraPosition]
  }

  case class CameraPosition(
      latitude: Double,
      longitude: Double,
      height: Double,
      heading: Double,
      pitch: Double,
      roll: Double)

  object Layer {
    implicit val encoder: Encoder[Layer] = Encoder.AsObject.derived[Layer]
    implicit val decoder: Decoder[Layer] = Decoder.derived[Layer]
  }

  /**
   * Level-of-detail and tile limits are Strings, so derived JSON must carry them as strings, not
   * numbers.
   */
  case class Layer(
      url: String,
      name: String,
      layerDataType: String,
      gltfVersion: String,
      thematicDataUrl: String,
      thematicDataSource: String,
      tableType: String,
      cityobjectsJsonUrl: String,
      active: Boolean,
      minLodPixels: String,
      maxLodPixels: String,
      maxSizeOfCachedTiles: String,
      maxCountOfVisibleTiles: String,
      enabled: Boolean)
}

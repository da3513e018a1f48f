package ambience.adhocreport

import io.circe.Decoder

/** How a report cell shows its value: as text, as the image its value points at, or not at all. */
sealed trait CellType

object CellType {
  case object Text extends CellType
  case object Image extends CellType
  case object Blank extends CellType

  given Decoder[CellType] = Decoder.decodeString.emap {
    case "Text" => Right(Text)
    case "Image" => Right(Image)
    case "Blank" => Right(Blank)
    case other => Left(s"Unknown cell type: $other")
  }
}

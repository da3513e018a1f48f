/*
 * Puts a cell's image into the workbook. It reads the cell's data URI, decodes its base64 payload
 * and adds it as a PNG, JPEG or GIF picture. The picture is then drawn on an anchor covering
 * exactly that cell.
 */
package ambience.adhocreport.report.xlsx.builder.util

import java.util.Base64

import ambience.adhocreport.`export`.ExportXlsx
import ambience.adhocreport.report.xlsx.builder.BaseBuilder.CellWithImage
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.{XSSFSheet, XSSFWorkbook}

object XlsxImageUtil {

  final case class Context(cell: CellWithImage, exportCxt: ExportXlsx.Context, sheet: XSSFSheet, wb: XSSFWorkbook)

  /**
   * The pattern must match the whole source: group one is the image subtype and group two the
   * payload. Since `.` stops at line breaks, a payload broken across lines does not match.
   */
  private val DataUri = """data:image/(\w+);base64,(.*)""".r

  /** Places the image of a `data:image/png|jpeg|gif;base64,` source over its cell; other sources are left out. */
  def setImageCell(cxt: Context): Unit = {
    import cxt._
    val picture = cell.imageData match {
      case DataUri("png", data) => Some(Workbook.PICTURE_TYPE_PNG -> data)
      // Both the "jpeg" and "jpg" subtypes are stored as JPEG.
      case DataUri("jpeg" | "jpg", data) => Some(Workbook.PICTURE_TYPE_JPEG -> data)
      case DataUri("gif", data) => Some(XSSFWorkbook.PICTURE_TYPE_GIF -> data)
      case _ => None
    }
    picture.foreach { case (pictureType, data) =>
      // Surrounding whitespace is trimmed first, because the basic Base64 decoder throws on any
      // character outside its alphabet.
      val pictureIdx = wb.addPicture(Base64.getDecoder.decode(data.trim), pictureType)
      val anchor = wb.getCreationHelper.createClientAnchor()
      // A cell at row 2, column 5 anchors from (col 5, row 2) to (col 6, row 3), so the image
      // fills one cell.
      anchor.setCol1(cell.cellPos.col)
      anchor.setRow1(cell.cellPos.row)
      anchor.setCol2(cell.cellPos.col + 1)
      anchor.setRow2(cell.cellPos.row + 1)
      sheet.createDrawingPatriarch().createPicture(anchor, pictureIdx)
    }
  }
}

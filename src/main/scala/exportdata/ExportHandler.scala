package exportdata

import java.nio.file.Path

object ExportHandler {
  /** The file an export wrote. */
  final case class ExportFileInfo(exportId: String, path: Path, size: Long)
}

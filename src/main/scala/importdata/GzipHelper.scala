package importdata

import java.io.FileInputStream
import java.nio.file.{Files, Path, StandardCopyOption}
import java.util.zip.GZIPInputStream

import ambience.ie.FileUploadUtil
import com.elixirtech.arch.ARM
import com.elixirtech.gravity.Gravity.FileUploadItem

object GzipHelper {

  /** A gzip upload (by its magic bytes) is decompressed into a temp file, whose path is returned. */
  def unzipIfNecessary(file: FileUploadItem): Option[Path] =
    if (!ImportTypeDetector.getHeadBytes(file, 2).sameElements(Array(0x1f.toByte, 0x8b.toByte))) None
    else FileUploadUtil.withFile(file) { gz =>
      val out = Files.createTempFile("gunzip-", "")
      ARM.run(arm => Files.copy(arm.manage(new GZIPInputStream(new FileInputStream(gz))), out, StandardCopyOption.REPLACE_EXISTING))
      Some(out)
    }
}

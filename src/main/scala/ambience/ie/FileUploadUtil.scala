package ambience.ie

import java.io.File
import java.nio.file.Files

import com.elixirtech.arch.FileDataBytes
import com.elixirtech.gravity.Gravity.FileUploadItem

object FileUploadUtil {

  /** Runs f on the upload as a file: its own file, else a temp copy of its bytes deleted afterwards. */
  def withFile[A](file: FileUploadItem)(f: File => A): A = file.data match {
    case FileDataBytes(onDisk) => f(onDisk)
    case data =>
      val tmp = Files.createTempFile("upload-", "")
      try {
        Files.write(tmp, data.bytes)
        f(tmp.toFile)
      } finally Files.deleteIfExists(tmp)
  }
}

package ambience.cms.management

/** A file to put in a zip: its path inside the zip and its bytes. */
final case class ZipItem(name: String, bytes: Array[Byte])

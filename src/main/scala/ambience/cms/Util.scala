package ambience.cms

object Util {
  /** Backslashes become slashes, and runs of slashes one: "/news//a\\b.png" gives "/news/a/b.png". */
  def fixURLSlashes(url: String): String = url.replace('\\', '/').replaceAll("/{2,}", "/")
}

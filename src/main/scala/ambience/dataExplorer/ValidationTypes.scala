/*
 * Closed set of validation kinds, each identified by its string name.
 */
package ambience.dataExplorer

object ValidationTypes {

  sealed case class ValidationType(name: String)

  val NonNull = ValidationType("non-null")

  val isNumber = ValidationType("is-numeric")

  def all: List[ValidationType] = List(NonNull, isNumber)

  /**
   * Yields List("non-null", "is-numeric"), in the order of all.
   */
  def allStr: List[String] = all.map(_.name)

}

/*
 * Builds a filter for documents that have a field.
 */
package ambience.framework

import org.bson.conversions.Bson
import org.mongodb.scala.model.Filters

object DocumentManager2 {
  def exists(field: String): Bson = Filters.exists(field)
}

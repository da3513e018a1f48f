// Stand-in for the maker's BSON helpers: a BSON date's millis as ISO-8601 text (UTC).
package com.elixirtech.mongodb

import java.time.Instant

object BsonUtils {
  def timestampAsString(millis: Long): String = Instant.ofEpochMilli(millis).toString
}

package ambience.module

import org.mongodb.scala.bson.BsonBoolean

/** Values the modules' MongoDB queries share. */
object AmbienceDB {
  val BsonTrue: BsonBoolean = BsonBoolean(true)
}

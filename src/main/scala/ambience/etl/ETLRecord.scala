package ambience.etl

import org.bson.BsonDocument

/** One record passing through a transformation. */
final case class ETLRecord(doc: BsonDocument)

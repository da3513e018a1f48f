package ambience.exportdata

import org.mongodb.scala.bson.collection.immutable.Document

/** What an export reads: the documents the pipeline yields from database.collection. */
final case class ExportInfo(exportId: String, database: String, collection: String, pipeline: List[Document])

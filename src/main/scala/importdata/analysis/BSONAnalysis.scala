package importdata.analysis

import ambience.importdata.ImportModel.Field
import com.elixirtech.arch.Elixir
import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task

/** The fields of a collection's documents, in the order first met, each with its most common type. */
object BSONAnalysis {
  def run(colName: String): Task[List[Field]] =
    new RichMongoCollection(Elixir.get[MongoDB].database.getCollection(colName)).findO().toListL.map { docs =>
      val found = docs.flatMap(_.toList.map { case (k, v) => k -> v.getBsonType.name.toLowerCase })
      val types = found.groupMap(_._1)(_._2)
      found.map(_._1).distinct.map(k => Field(k, types(k).groupBy(identity).maxBy(_._2.size)._1))
    }
}

/*
 * Holds the "Datasets" collection, opened lazily on first use, and value types pairing dataset ids
 * with an enabled flag, roles or workgroups.
 */
package ambience.datasets

import com.elixirtech.arch.Elixir
import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task

object Collections {
  lazy val datasets = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("Datasets"))

  final case class SetEnabled(ids: List[String], b: Boolean)
  final case class SetRoles(ids: List[String], roles: List[String])
  final case class SetWorkgroups(ids: List[String], workgroups: List[String])

  /**
   * Discards a task's result so it fits a Task[Unit] chain.
   */
  extension [A](task: Task[A]) def void_ : Task[Unit] = task.void
}

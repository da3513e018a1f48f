/*
 * Wraps a workflow record's JSON with accessors that each read one top-level key. An absent or
 * mistyped key gives None or an empty list.
 */
package workflow.management

import io.circe.{Decoder, Json}

/** A workflow record: its JSON, read through the fields the management page edits. */
case class Workflow(json: Json) {
  private def get[A: Decoder](key: String): Option[A] = json.hcursor.get[A](key).toOption

  def id: Option[String]         = get[String]("_id")
  def name: Option[String]       = get[String]("name")
  def database: Option[String]   = get[String]("database")
  def collection: Option[String] = get[String]("collection")
  def chainsetId: Option[String] = get[String]("chainsetId")
  def roles: List[String]        = get[List[String]]("roles").getOrElse(Nil)
  def workgroups: List[String]   = get[List[String]]("workgroups").getOrElse(Nil)

  /**
   * Edits replace the JSON, and every accessor rereads it on each call.
   */
  def map(f: Json => Json): Workflow = Workflow(f(json))
}

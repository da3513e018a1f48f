// Stand-in for the maker's JSON lenses: a path of object fields (root.a.b), read and replaced as a
// JSON value, string, int or array.
package com.elixirtech.json

import scala.language.dynamics

import io.circe.{ACursor, Decoder, Encoder, Json}

/** Reads a value at a path; replace changes it only where it is there and of the type. */
final class JsonOptional[A](get: Json => Option[A], set: (A, Json) => Json) {
  def getOption(json: Json): Option[A] = get(json)
  def replace(a: A): Json => Json = json => if (get(json).isDefined) set(a, json) else json
}

final class JsonLens(fields: List[String]) extends Dynamic {
  def selectDynamic(field: String): JsonLens = new JsonLens(fields :+ field)

  private def cursor(json: Json): ACursor = fields.foldLeft(json.hcursor: ACursor)(_.downField(_))

  private def as[A](using d: Decoder[A], e: Encoder[A]): JsonOptional[A] =
    new JsonOptional(cursor(_).as[A].toOption, (a, j) => cursor(j).set(e(a)).top.getOrElse(j))

  def json: JsonOptional[Json]        = as[Json]
  def string: JsonOptional[String]    = as[String]
  def int: JsonOptional[Int]          = as[Int]
  def arr: JsonOptional[Vector[Json]] = as[Vector[Json]]
}

object JsonLens {
  val root: JsonLens = new JsonLens(Nil)
}

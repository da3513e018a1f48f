// Stand-in for the maker's circe helpers: a JSON number from its text.
package com.elixirtech.ext.circe

import io.circe.{Json, JsonNumber}

def getJN(number: String): Json =
  Json.fromJsonNumber(JsonNumber.fromString(number).getOrElse(throw new NumberFormatException(number)))

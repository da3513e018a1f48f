// Stand-in for the maker's data model: the column data types and a dataset's schema.
package com.elixirtech.coredata

object Data {
  sealed trait Type
  case object StringType extends Type
  case object Int32Type extends Type
  case object Int64Type extends Type
  case object DoubleType extends Type
  case object DecimalType extends Type
  case object IsoLocalDateType extends Type
  case object IsoLocalTimeType extends Type
  case object TimestampType extends Type
  case object Unknown extends Type

  final case class Field(name: String, dataType: Type)
  final case class Schema(fields: List[Field])
}

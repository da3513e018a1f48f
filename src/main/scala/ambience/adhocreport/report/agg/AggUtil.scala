package ambience.adhocreport.report.agg

import ambience.adhocreport.Model.{FieldName, ReportRequest}
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.{Aggregates, Projections, Sorts}

/** The aggregation stages a report request is read with. */
object AggUtil {

  /** The stages every report starts with: the request's filter, if any. */
  def buildBaseAgg(request: ReportRequest): List[Bson] =
    request.filter.map(Aggregates.filter(_)).toList

  def project(fieldNames: List[FieldName]): Bson =
    Aggregates.project(Projections.include(fieldNames: _*))

  /**
   * One sort by the groups, in order and ascending, then by the sort fields; a sort field that is
   * also a group gives that group its direction.
   */
  def buildSortAgg(request: ReportRequest): List[Bson] = {
    val keys = request.groups.map(g => Sorts.ascending(g.name)) ++
      request.sorts.map(s => if (s.ascending) Sorts.ascending(s.name) else Sorts.descending(s.name))
    if (keys.isEmpty) Nil else List(Aggregates.sort(Sorts.orderBy(keys: _*)))
  }
}

/*
 * Builds a report request's stage list: the base stages, plus a projection and sort stages only
 * when fields or groups exist.
 */
package ambience.adhocreport.report.agg

import ambience.adhocreport.Model.ReportRequest

import AggUtil._

object DataAggHelper {

  def build(request: ReportRequest) = {
    val allFieldNames = request.fieldNames ++ request.groupNames ++ request.sortFields
    if (request.groups == Nil && request.fields == Nil) {
      buildBaseAgg(request)
    } else {
      // distinct drops a name repeated across fields, groups and sort fields.
      val projectionAgg = project(allFieldNames.distinct)
      val sortAgg = buildSortAgg(request)
      buildBaseAgg(request) ++ List(projectionAgg) ++ sortAgg
    }
  }
}

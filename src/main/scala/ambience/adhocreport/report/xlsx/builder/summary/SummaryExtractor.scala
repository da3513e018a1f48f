/*
 * Summary-block extractor that adds no members, so it behaves exactly like BlockExtractor for the
 * given context.
 */
package ambience.adhocreport.report.xlsx.builder.summary

import ambience.adhocreport.report.xlsx.XlsxBuilder.XlsxContext
import ambience.adhocreport.report.xlsx.builder.block.BlockExtractor

class SummaryExtractor(xContext: XlsxContext) extends BlockExtractor(xContext) {

}

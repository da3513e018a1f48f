/*
 * Summary blocks reuse the generic BlockBuilder pipeline unchanged, except that extraction goes
 * through a SummaryExtractor built on the same XlsxContext.
 */
package ambience.adhocreport.report.xlsx.builder.summary

import ambience.adhocreport.report.xlsx.XlsxBuilder.XlsxContext
import ambience.adhocreport.report.xlsx.builder.block.{BlockBuilder, BlockExtractor}
import ambience.adhocreport.report.xlsx.XlsxBuilder

object SummaryBuilder {

  def apply(xlsxCxt: XlsxContext, xBuilder: XlsxBuilder) = new SummaryBuilder(xlsxCxt, xBuilder)
}

class SummaryBuilder(override val xlsxCxt: XlsxContext, override val xBuilder: XlsxBuilder) extends BlockBuilder(xlsxCxt, xBuilder) {
  /**
   * Lazy, so it is set up on first access even if BlockBuilder's constructor reads it before this
   * subclass finishes initializing.
   */
  override lazy protected val Extractor: BlockExtractor = new SummaryExtractor(xlsxCxt)
}

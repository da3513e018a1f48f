/*
 * Closed set of two singleton markers; sealing lets matches be checked for exhaustiveness.
 */
package ambience.configeditor

sealed trait IOCode

object IOCode {
  object Success          extends IOCode
  object MarshallingError extends IOCode
}

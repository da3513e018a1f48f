/*
 * Declares an empty trait with no members, so mixing it in adds no behavior.
 */
package ambience.gis.explorer

trait CORSHandler

/*
 * Marker supertype with no members, which ETLDataset extends.
 */
package ambience.developer.`export`

trait Dataset

/*
 * Supplies a newly constructed Poster.Holder each time it is invoked.
 */
package jp.pelvira.cheerz.lib.models

internal object `Poster$Holder$Companion$holder$2` : Function0<Poster.Holder> {
  override operator fun invoke(): Poster.Holder = Poster.Holder()
}

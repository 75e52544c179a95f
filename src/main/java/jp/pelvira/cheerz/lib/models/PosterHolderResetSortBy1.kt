/*
 * Compares two elements, cast to Poster, by their posterId through compareValues.
 */
package jp.pelvira.cheerz.lib.models

class `Poster$Holder$reset$$inlined$sortBy$1`<T>() : Comparator<T> {
  override fun compare(a: T, b: T) = kotlin.comparisons.compareValues((a as Poster).posterId,
      (b as Poster).posterId)
}

/*
 * A no-argument callback whose invoke does nothing.
 */
package jp.pelvira.cheerz.livestream

internal object TwitterBonusDone : Function0<Unit> {
  override fun invoke() {
  }
}

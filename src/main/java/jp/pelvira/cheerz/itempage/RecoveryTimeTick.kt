/*
 * A tick that redraws the panel's recovery time from its timer; it does nothing when there is no
 * timer.
 */
package jp.pelvira.cheerz.itempage

internal class RecoveryTimeTick(private val panel: ItemActivity.CheerPanel) : () -> Unit {
    override fun invoke() {
        panel.timer?.also { panel.displayRecoveryTime(it.lapsed().toInt()) }
    }
}

/*
 * After the play is counted, replays the item's voice and ties the voice button's selected state
 * to the playback.
 */
package jp.pelvira.cheerz.itempage

import jp.pelvira.cheerz.lib.models.Item

/**
 * The voice button stays selected while the voice plays, so a second tap stops it.
 */
internal class PlayVoiceSuccess(
        private val panel: ItemActivity.CheerPanel,
        private val item: Item,
        private val activity: ItemActivity) : (Long) -> Unit {
    override fun invoke(playCount: Long) {
        val button = panel.voice.button
        // The handlers are set before startReplay, so they are in place when playback starts.
        activity.player
                .onStart { button.isSelected = true }
                .onFinish { button.isSelected = false }
                .startReplay(item.itemId, false)
    }
}

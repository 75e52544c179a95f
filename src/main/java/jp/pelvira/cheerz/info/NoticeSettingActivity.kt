/*
 * Shows the notification settings screen: two toggles switch local reminders through
 * ReminderReceiver, and five toggles each map to bits of the user's notification mask, where a set
 * bit means that kind is refused. onCreate wires the listeners, then fills in the current state
 * inside toggleIgnored so the mask toggles send no requests while loading. Later user toggles go
 * through setNotification, which posts the new mask and then either stores it or reverts the
 * button.
 */
package jp.pelvira.cheerz.info

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ToggleButton
import androidx.fragment.app.FragmentActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.notice.ReminderReceiver
import jp.pelvira.cheerz.utils.TrackUtil

class NoticeSettingActivity : FragmentActivity() {

  private val backButton: View by Views.bind(this, R.id.back_button)
  private val recoverButton: ToggleButton by Views.bind(this, R.id.recovery_button)
  private val unusedButton: ToggleButton by Views.bind(this, R.id.unused_button)
  private val favoriteButton: ToggleButton by Views.bind(this, R.id.favorite_button)
  private val streamButton: ToggleButton by Views.bind(this, R.id.stream_button)
  private val receivedButton: ToggleButton by Views.bind(this, R.id.received_button)
  private val repliedButton: ToggleButton by Views.bind(this, R.id.replied_button)
  private val postedButton: ToggleButton by Views.bind(this, R.id.posted_button)

  /**
   * Set only while toggleIgnored runs its block; setNotification returns early while it is true,
   * so programmatic isChecked changes don't reach the server.
   */
  private var ignoreToggle = false

  // Runs the block while check-change listeners are told to ignore the toggles
  internal fun toggleIgnored(run: () -> Unit) {
    this.ignoreToggle = true
    run()
    this.ignoreToggle = false
  }

  /**
   * Each constant is a mask into user.state.notification; a set bit refuses that notification
   * kind.
   */
  companion object {
    private const val FAVORITE_BIT = 16  // 1 << 4
    private const val STREAM_BIT = 32    // 1 << 5
    /**
     * Spans two bits, so the received toggle sets or clears both together, and the button shows
     * checked only when both are clear.
     */
    private const val RECEIVED_BIT = 1536 // (1 << 9) or (1 << 10)
    private const val REPLIED_BIT = 2048 // 1 << 11
    private const val POSTED_BIT = 4096  // 1 << 12
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_notice_setting)
    LogUtil.i("NoticeSettingActivity", "onCreate")

    backButton.setOnClickListener { finish() }

    recoverButton.setOnCheckedChangeListener { _, isChecked -> setReminderAtRecovery(isChecked) }
    unusedButton.setOnCheckedChangeListener { _, isChecked -> setReminderAtUnused(isChecked) }

    // Checked means notifications are wanted, so each handler receives the inverse as its refuse
    // flag.
    favoriteButton.setOnCheckedChangeListener { _, isChecked -> setFavorite(!isChecked) }
    streamButton.setOnCheckedChangeListener { _, isChecked -> setStream(!isChecked) }
    receivedButton.setOnCheckedChangeListener { _, isChecked -> setReceived(!isChecked) }
    repliedButton.setOnCheckedChangeListener { _, isChecked -> setReplied(!isChecked) }
    postedButton.setOnCheckedChangeListener { _, isChecked -> setPosted(!isChecked) }

    toggleIgnored {
      recoverButton.isChecked = ReminderReceiver.isReminder(this, ReminderReceiver.Reminder.Recovery)
      unusedButton.isChecked = ReminderReceiver.isReminder(this, ReminderReceiver.Reminder.Unused)

      // A clear bit shows as checked; for example notification 16 leaves favorite unchecked and
      // the other four checked.
      favoriteButton.isChecked = (Backend.sharedInstance(this).user.state.notification and FAVORITE_BIT) == 0
      streamButton.isChecked =  (Backend.sharedInstance(this).user.state.notification and STREAM_BIT) == 0
      receivedButton.isChecked =  (Backend.sharedInstance(this).user.state.notification and RECEIVED_BIT) == 0
      repliedButton.isChecked =  (Backend.sharedInstance(this).user.state.notification and REPLIED_BIT) == 0
      postedButton.isChecked =  (Backend.sharedInstance(this).user.state.notification and POSTED_BIT) == 0
    }
  }

  override fun onStart() {
    super.onStart()
    // Reports the screen view on every start, including returns from other screens.
    TrackUtil(this).screen("通知設定")
  }

  private fun setReminderAtRecovery(notice: Boolean) {
    ReminderReceiver.setReminder(this, ReminderReceiver.Reminder.Recovery, notice)
  }

  private fun setReminderAtUnused(notice: Boolean) {
    ReminderReceiver.setReminder(this, ReminderReceiver.Reminder.Unused, notice)
  }

  private fun setFavorite(refuse: Boolean) {
    setNotification(refuse, FAVORITE_BIT, favoriteButton)
  }

  private fun setStream(refuse: Boolean) {
    setNotification(refuse, STREAM_BIT, streamButton)
  }

  private fun setReceived(refuse: Boolean) {
    setNotification(refuse, RECEIVED_BIT, receivedButton)
  }

  private fun setReplied(refuse: Boolean) {
    setNotification(refuse, REPLIED_BIT, repliedButton)
  }

  private fun setPosted(refuse: Boolean) {
    setNotification(refuse, POSTED_BIT, postedButton)
  }

  /**
   * Builds the new mask from the current one and sends it, writing it to the local user state only
   * once the request succeeds; on failure the button goes back to its previous checked state,
   * which equals refuse, inside toggleIgnored so the revert sends nothing.
   */
  private fun setNotification(refuse: Boolean, mask: Int, button: ToggleButton) {
    if (ignoreToggle) return
    // For example, current 48 with mask 32: refusing gives 48, allowing gives 16, and other bits
    // are untouched.
    val notification = if (refuse) {
      mask or Backend.sharedInstance(this).user.state.notification
    } else {
      mask.inv() and  Backend.sharedInstance(this).user.state.notification
    }
    ApiTask2(this, ApiTask.Failed.Alert, { context: Context ->
      Backend.sharedInstance(context).usersNotification(notification)
    }).onSuccess { _: User ->
      Backend.sharedInstance(this).user.state.resetNotification(notification)
    }.onFailure { _ ->
      toggleIgnored { button.isChecked = refuse }
    }.withLoading().execute()
  }

}

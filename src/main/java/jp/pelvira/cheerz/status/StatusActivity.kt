/*
 * Hosts either the maintenance screen or the upgrade screen, picked by a Status ordinal carried in
 * the launching intent. start() packs the status and the upgrade texts as extras and launches this
 * activity for a result under STATUS_REQUEST. onCreate reads those extras back, builds the
 * matching fragment and adds it only on first creation. The result starts as canceled, and
 * UpgradeFragment may switch it to OK.
 */
package jp.pelvira.cheerz.status

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil

class StatusActivity : FragmentActivity() {

    enum class Status {
        Maintenance,
        Upgrade
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)

        LogUtil.i("StatusActivity", "onCreate")
        isFirst = false

        // The ordinal comes from start(). A missing extra gives index 0, which is Maintenance.
        val status = Status.values()[intent.getIntExtra(STATUS_INDEX, 0)]
        val fragment = when (status) {
            Status.Maintenance -> MaintenanceFragment()
            else -> {
                val caption = intent.getStringExtra(CAPTION)
                val description = intent.getStringExtra(DESCRIPTION)?: ""
                val url = intent.getStringExtra(JUMP_URL)?: ""
                val closable = intent.getBooleanExtra(CLOSABLE, false)
                UpgradeFragment.newInstance(caption, description, url, closable)
            }
        }
        // This sets the default before the fragment runs, so the caller gets RESULT_CANCELED
        // unless UpgradeFragment sets RESULT_OK for a closable screen.
        setResult(Activity.RESULT_CANCELED)
        // After recreation the fragment manager restores the fragment already in the container, so
        // adding again would stack a second one. The fragment built above is then simply dropped.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    companion object {
        /**
         * Stays true until the first StatusActivity.onCreate in this process. Only this class can
         * clear it.
         */
        var isFirst = true
            private set

        private const val STATUS_INDEX = "STATUS_INDEX"
        private const val CAPTION = "CAPTION"
        private const val DESCRIPTION = "DESCRIPTION"
        private const val JUMP_URL = "JUMP_URL"
        private const val CLOSABLE = "CLOSABLE"

        /**
         * Callers match this request code in onActivityResult to read the status screen's result.
         */
        const val STATUS_REQUEST = 44293
        fun start(context: Activity, status: Status, caption: String, description: String, url: String, closable: Boolean) {
            val intent = Intent(context, StatusActivity::class.java)
            intent.putExtra(STATUS_INDEX, status.ordinal)
            intent.putExtra(CAPTION, caption)
            intent.putExtra(DESCRIPTION, description)
            intent.putExtra(JUMP_URL, url)
            intent.putExtra(CLOSABLE, closable)
            context.startActivityForResult(intent, STATUS_REQUEST)
        }
    }
}

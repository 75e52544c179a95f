/*
 * Hosts one of two feeds picked from the launch intent: the user's own cheered posts, or items
 * filtered by one label id. start builds the intent, and onCreate reads its extras, sets the
 * header caption and adds the matching fragment to the container. The fragment is added only on
 * first creation. If neither mode applies, the activity closes at once.
 */
package jp.pelvira.cheerz.feed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views

class FeedActivity: AppCompatActivity() {
    private val toolbar: Toolbar by Views.bind(this, R.id.toolbar)
    private val backButton: View by Views.bind(this, R.id.back_button)
    private val headerCaption: TextView by Views.bind(this, R.id.header_caption)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed)
        setSupportActionBar(toolbar)
        LogUtil.i(TAG, "onCreate")
        // The default of true means an intent without this extra opens the user's own list, and
        // the label id is then ignored.
        val myList = intent.getBooleanExtra(MY_LIST, true)
        val labelId = intent.getLongExtra(LABEL_ID, 0L)

        backButton.setOnClickListener { onBackPressed() }
        if (myList) {
            headerCaption.setText(R.string.cheered_post)
            // After recreation the fragment manager has already restored the fragment, so adding
            // it again would stack a second copy in the container.
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().add(R.id.fragment_container, MyFeedFragment()).commit()
            }
        }
        else if (labelId != 0L) {
            // The label name is fetched in the background and put into the caption on success, and
            // the fragment below is added without waiting for it.
            ApiTask2(this, ApiTask.Failed.Toast, { Backend.sharedInstance(it).itemsLabelName(labelId) })
                    .onSuccess { headerCaption.text = getString(R.string.hash_with, it) }
                    .execute()
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().add(R.id.fragment_container, LabelFeedFragment.newInstance(labelId)).commit()
            }
        }
        else {
            // This is reached when myList is false and the label id is 0, so there is nothing to
            // show.
            onBackPressed()
        }
    }

    companion object {
        private const val TAG = "FeedActivity"
        const val MY_LIST = "MY_LIST"
        const val LABEL_ID = "LABEL_ID"

        /**
         * A null context starts nothing. For example, start(ctx, false, 42) opens the feed for
         * label 42, while start(ctx) opens the user's own list.
         */
        fun start(context: Context?, myList: Boolean = true, labelId: Long = 0L) {
            context?.let {
                Intent(it, FeedActivity::class.java).apply {
                    putExtra(MY_LIST, myList)
                    putExtra(LABEL_ID, labelId)
                    // Together with SINGLE_TOP, an instance already in the task is brought forward
                    // with the activities above it cleared, instead of a new instance being
                    // stacked.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    it.startActivity(this)
                }
            }
        }
    }
}

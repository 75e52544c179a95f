/*
 * Shows the author and text of the comment being reported, and hands the report button to
 * ReportClick. Everything arrives as intent extras written by start, so the screen draws itself
 * without a backend call.
 */
package jp.pelvira.cheerz.livestream

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.LiveComment

/**
 * Reports one live comment. The live screen opens it once the user has confirmed.
 */
class ReportActivity : AppCompatActivity() {
    private val nameText: TextView by Views.bind(this, R.id.report_name)
    private val commentText: TextView by Views.bind(this, R.id.report_comment)
    val reportButton: View by Views.bind(this, R.id.report_button)
    val reportedText: View by Views.bind(this, R.id.reported_text)

    companion object {
        // These extra keys are shared by start and onCreate, so renaming one means changing both.
        private const val COMMENT_ID = "COMMENT_ID"
        private const val ITEM_ID = "ITEM_ID"
        private const val NAME = "NAME"
        private const val COMMENT = "COMMENT"

        // Copies only the fields that onCreate reads back; the comment's type is not sent.
        fun start(activity: Activity, itemId: Long, comment: LiveComment) {
            val intent = Intent(activity, ReportActivity::class.java)
            intent.putExtra(COMMENT_ID, comment.commentId)
            intent.putExtra(ITEM_ID, itemId)
            intent.putExtra(NAME, comment.name)
            intent.putExtra(COMMENT, comment.comment)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_report)

        // Rebuilds the comment from the extras. A missing id reads as 0, missing text reads as
        // empty, and the type is always Comment.
        val comment = LiveComment(intent.getLongExtra(COMMENT_ID, 0), intent.getLongExtra(ITEM_ID, 0),
                LiveComment.Type.Comment, intent.getStringExtra(COMMENT) ?: "", intent.getStringExtra(NAME) ?: "")
        nameText.text = comment.name
        commentText.text = comment.comment
        reportButton.setOnClickListener(ReportClick(this, comment))
    }
}

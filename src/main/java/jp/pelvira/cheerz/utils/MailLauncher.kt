/*
 * Opens an email composer prefilled with a recipient read from resId, a subject resource and body
 * text.
 */
package jp.pelvira.cheerz.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

class MailLauncher(private val context: Context, resId: Int) {
    private val recipient = context.getString(resId)

    fun send(subjectId: Int, content: String) {
        Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(subjectId))
                .putExtra(Intent.EXTRA_TEXT, content)
                .apply {
                    // The mailto selector limits the chooser to email apps, while the ACTION_SEND
                    // intent still carries the extras.
                    selector = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                }
                .also { context.startActivity(it) }
    }
}

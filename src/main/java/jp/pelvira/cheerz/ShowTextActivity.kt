/*
 * Hosts a ShowTextFragment that shows a titled text document. start packs the title and file name
 * into the intent, and onCreate hands them to the fragment, using empty strings for missing
 * extras.
 */
package jp.pelvira.cheerz

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import jp.pelvira.cheerz.lib.LogUtil

class ShowTextActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_text)
        LogUtil.i("ShowTextActivity", "onActivityCreated")
        val title = intent.getStringExtra(TITLE)
        val filename = intent.getStringExtra(FILENAME)
        // Added only on a fresh launch; after recreation the fragment manager restores the
        // existing fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, ShowTextFragment.newInstance(title ?: "", filename ?: ""))
                    .commit()
        }
    }

    companion object {
        private val TITLE = "TITLE"
        private val FILENAME = "FILENAME"

        fun start(context: Context, title: String, filename: String) {
            val intent = Intent(context, ShowTextActivity::class.java)
            intent.putExtra(TITLE, title)
            intent.putExtra(FILENAME, filename)
            context.startActivity(intent)
        }
    }
}

/*
 * Hosts ShowTextFragment to display the terms of use, passing the title string and the name of the
 * text file to show. start() is the entry point from other screens.
 */
package jp.pelvira.cheerz.info

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.ShowTextFragment
import jp.pelvira.cheerz.lib.LogUtil

class TermOfUseActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_text)
        LogUtil.i("TermOfUseActivity", "onCreate")

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it, and adding again would stack a second copy.
        if (savedInstanceState == null) supportFragmentManager
                .beginTransaction()
                .add(
                        R.id.fragment_container,
                        ShowTextFragment.newInstance(
                                getString(R.string.terms_of_use),
                                getString(R.string.filename_term)
                        )
                )
                .commit()
    }

    companion object {

        /**
         * A null context makes this do nothing.
         */
        fun start(context: Context?) {
            context?.startActivity(Intent(context, TermOfUseActivity::class.java))
        }
    }
}

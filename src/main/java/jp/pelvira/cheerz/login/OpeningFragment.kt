/*
 * Runs a first-launch screen of three steps, where the first two buttons scroll to the bottom of
 * the matching step and the third slides up an entry panel. From the panel the user can register a
 * nickname, open the terms page or push LoginFragment onto the back stack. Registration runs the
 * backend calls on ApiTask2 and, on success, finishes the host activity with RESULT_OK. All views
 * are looked up lazily through requireView, so they may only be touched once onCreateView has
 * returned a view. hasNgWord is written inside the background task and read in its success
 * callback.
 */
package jp.pelvira.cheerz.login

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.views.FixedRatioImageView
import jp.pelvira.cheerz.utils.DailyStamp
import jp.pelvira.cheerz.utils.TrackUtil

class OpeningFragment : Fragment() {

    /**
     * Each lazy lookup runs once and keeps that first result; touching one before a view exists
     * makes requireView throw IllegalStateException.
     */
    private val scrollView: ScrollView by lazy { requireView().findViewById(R.id.scroll_view) as ScrollView }
    private val buttons: Array<View> by lazy { arrayOf<View>(requireView().findViewById(R.id.button_1), requireView().findViewById(R.id.button_2), requireView().findViewById(R.id.button_3)) }
    private val steps: Array<View> by lazy { arrayOf<View>(requireView().findViewById(R.id.step_1), requireView().findViewById(R.id.step_2), requireView().findViewById(R.id.step_3)) }
    private val images: Array<FixedRatioImageView> by lazy { arrayOf(requireView().findViewById(R.id.image_1) as FixedRatioImageView, requireView().findViewById(R.id.image_2) as FixedRatioImageView, requireView().findViewById(R.id.image_3) as FixedRatioImageView) }
    private val entryPanel: EntryPanel by lazy { EntryPanel() }
    var hasNgWord = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_opening, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        buttons[0].setOnClickListener { scrollView.smoothScrollTo(0, steps[0].bottom) }
        buttons[1].setOnClickListener { scrollView.smoothScrollTo(0, steps[1].bottom) }
        buttons[2].setOnClickListener { entryPanel.show() }
        // Posting defers the work until after layout, when the scroll view's size is measured; a
        // zero height skips every image, otherwise each one gets the same height and width.
        scrollView.post { for (image in images) if (scrollView.height > 0) image.resetHeightRatio(scrollView.height, scrollView.width) }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to this screen records it again.
        TrackUtil(this).screen("初回起動画面")
    }

    inner class EntryPanel {
        /**
         * Does nothing when the fragment currently has no view.
         */
        fun show() {
            val v = view
            if (v != null) initViews(v)
        }

        private fun initViews(v: View) {
            val entryPanel = v.findViewById(R.id.entry_panel) as FrameLayout
            // The panel starts one scroll-view height below its place, e.g. 1200 px, and animates
            // translationY from 1200 to 0 over 500 ms.
            val height = scrollView.height.toFloat()
            entryPanel.visibility = View.VISIBLE
            entryPanel.translationY = height
            val animator = ObjectAnimator.ofPropertyValuesHolder(
                    entryPanel,
                    PropertyValuesHolder.ofFloat("translationY", height, 0f)
            )
            animator.duration = 500
            animator.start()
            // Swallow taps on the panel background
            entryPanel.setOnClickListener { }

            // The name field is looked up when the button is clicked, not when the panel is shown.
            v.findViewById<View>(R.id.start_button).setOnClickListener { start(v.findViewById(R.id.name_text)) }
            v.findViewById<View>(R.id.term_button).setOnClickListener { seeTerm() }
            v.findViewById<View>(R.id.login_button).setOnClickListener { login() }
        }

        fun start(nameText: EditText) {
            // Trimming every character up to a space also strips control characters, so an
            // all-whitespace name becomes empty and gets the error dialog without any request.
            val name = nameText.text.toString().trim { it <= ' ' }
            if (name.isEmpty()) {
                DialogUtil.forEntry(activity).errorMessage(R.string.err_empty_nickname)
                return
            }

            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            // Null when no token was ever stored, in which case the push-token call below is
            // skipped.
            val pushToken = preferences.getString("NOTIFICATION_TOKEN", null)

            // The block makes its backend calls in order: it creates the user and records
            // hasNgWord, runs the daily init, sends the token if there is one, then returns the
            // user.
            ApiTask2(this@OpeningFragment, ApiTask.Failed.Alert) { context: Context ->
                hasNgWord = Backend.sharedInstance(context).usersCreate(name).hasNgWord()
                Backend.sharedInstance(context).usersDailyInit()

                if (pushToken != null) {
                    Backend.sharedInstance(context).usersPushToken(pushToken)
                }

                Backend.sharedInstance(context).user
            }.onSuccess {
                // The activity can be gone by the time the task succeeds; then nothing more
                // happens.
                val activity = activity
                if (activity != null) {
                    DailyStamp.stamp(activity, false)
                    // The result is set before any dialog, so it is OK whether finish runs at once
                    // or after the improper-name alert is dismissed.
                    activity.setResult(Activity.RESULT_OK)
                    if (hasNgWord) {
                        DialogUtil.forConfirm(activity).alert(R.string.improper_name) { activity.finish() }
                    } else {
                        activity.finish()
                    }
                }
            }.withLoading().execute()
        }

        fun login() {
            val fragmentManager = fragmentManager
            if (fragmentManager != null) {
                val fragment = LoginFragment()
                // add rather than replace keeps this fragment under LoginFragment, and the back
                // stack entry lets Back return to it.
                fragmentManager.beginTransaction()
                        .addToBackStack(null)
                        .add(R.id.fragment_container, fragment)
                        .commit()
            }
        }

        fun seeTerm() {
            // Any failure, such as no app able to open the URL, is swallowed and nothing is shown.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.term_url)))
                startActivity(intent)
            } catch (ignored: Exception) {
            }

        }
    }
}

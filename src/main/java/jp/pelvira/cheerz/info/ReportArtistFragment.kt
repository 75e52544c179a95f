/*
 * Lets the user report a poster by choosing a reason from a list fetched from the backend and
 * adding optional free text. newInstance stores the poster id in the arguments, and posterId reads
 * it lazily. onActivityCreated wires the buttons, creates the shared adapter and starts the
 * options request, whose result setOptions appends to that adapter. On a successful submit the
 * screen shows a toast and closes itself a second later.
 */
package jp.pelvira.cheerz.info

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.views.KeyboardDetectLayout

class ReportArtistFragment : SlideFragment() {

    companion object {

        private const val POSTER_ID = "POSTER_ID"

        /**
         * Puts posterId into the arguments bundle, which the framework keeps across fragment
         * recreation. A fragment built without this factory has no arguments, so requireArguments
         * throws when posterId is first read.
         */
        fun newInstance(posterId: Long): ReportArtistFragment {

            return ReportArtistFragment().also {
                val args = Bundle()
                args.putLong(POSTER_ID, posterId)
                it.arguments = args
            }
        }
    }

    private val posterId: Long by lazy { requireArguments().getLong(POSTER_ID) }

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val submitButton: View by Views.bind(this, R.id.submit_button)
    private val mainTextSpinner: Spinner by Views.bind(this, R.id.main_text)
    private val subText: EditText by Views.bind(this, R.id.sub_text)
    private val detector: KeyboardDetectLayout by Views.bind(this, R.id.detector)

    lateinit var adapter: ArrayAdapter<String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_report_artist, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        backButton.setOnClickListener { activity?.onBackPressed() }

        // The adapter must exist before getOptions, because its success callback adds to this
        // lateinit field. Adding labels after the spinner is attached still shows them, since
        // ArrayAdapter.add notifies by default.
        adapter = ArrayAdapter(requireContext(), R.layout.item_report)
        getOptions()
        mainTextSpinner.adapter = adapter

        submitButton.setOnClickListener { submit() }
    }

    private fun getOptions() {

        // Requires a signed-in user with a token, because the !! throws on null. The request
        // itself gets its Backend from the task's own context argument.
        val user = Backend.sharedInstance(context).user
        ApiTask2(this, ApiTask.Failed.None,
                { Backend.sharedInstance(it).userPosterNoticeSelectOptions(user.profile.uid, user.token!!) })
                .onSuccess { result -> setOptions(result) }
                .execute()
    }

    private fun setOptions(list: List<String>) {

        // Appends labels in the order the server returns them, so calling this twice would list
        // each option twice.
        list.forEach { label -> adapter.add(label) }
    }

    private fun submit() {

        val user = Backend.sharedInstance(activity).user
        // This holds whatever label the spinner shows; nothing is sent until an option is shown.
        val mainText = mainTextSpinner.selectedItem?.toString() ?: return
        // Strips leading and trailing control characters and spaces
        val subText = subText.text.toString().trim { it <= ' ' }

        ApiTask2(this, ApiTask.Failed.Alert,
                { Backend.sharedInstance(it).userPosterNoticeAdd(user.profile.uid, user.token!!, posterId, null, mainText, subText) })
                .onSuccess { _ ->
                    Toast.makeText(context, R.string.submitted_description, Toast.LENGTH_SHORT).show()
                    // The 1000 ms delay leaves the toast visible before leaving. activity?. skips
                    // the back press if the fragment is detached by then.
                    Handler(Looper.getMainLooper()).postDelayed({ activity?.onBackPressed() }, 1000)
                }
                .execute()
    }
}

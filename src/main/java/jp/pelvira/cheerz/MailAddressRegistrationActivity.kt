/*
 * Shows one of two compulsory email-address screens, picked by a state passed in the launching
 * Intent. start encodes the state as its enum ordinal, and onCreate decodes it by indexing
 * values(). A None state closes the activity at once. Otherwise the matching fragment is placed in
 * the container and its openType is set to Compulsory.
 */
package jp.pelvira.cheerz

import android.content.Context
import android.content.Intent
import android.os.Bundle

import jp.pelvira.cheerz.info.AddInformationFragment
import jp.pelvira.cheerz.info.EditMailAddressFragment

class MailAddressRegistrationActivity : androidx.fragment.app.FragmentActivity() {
    enum class MailAddressRegistrationState {
        None,
        MailAddressRegistration,
        MailAddressVerification
    }

    companion object {
        private const val STATE = "STATE"

        /**
         * Only the ordinal travels in the extra, so reordering the enum constants changes which
         * screen an existing caller opens.
         */
        fun start(context: Context, state: MailAddressRegistrationState) {
            val intent = Intent(context, MailAddressRegistrationActivity::class.java).apply {
                putExtra(STATE, state.ordinal)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mail_address_registration)
        // A missing extra falls back to 0, which is None, so the activity finishes. An ordinal
        // outside 0..2 makes the array index throw.
        val state = MailAddressRegistrationState.values()[intent.getIntExtra(STATE, 0)]
        when (state) {
            MailAddressRegistrationState.None -> finish()
            MailAddressRegistrationState.MailAddressRegistration -> {
                val fragment = AddInformationFragment()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit()
                // commit() only schedules the transaction. This assignment, still on the main
                // thread inside onCreate, therefore lands before the fragment's own lifecycle
                // callbacks run.
                fragment.openType = jp.pelvira.cheerz.info.AddInformationFragment.OpenType.Compulsory
            }
            MailAddressRegistrationState.MailAddressVerification -> {
                val fragment = EditMailAddressFragment()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit()
                fragment.openType = jp.pelvira.cheerz.info.EditMailAddressFragment.OpenType.Compulsory
            }
        }
    }
}

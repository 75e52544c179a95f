/*
 * Shows the maintenance screen, whose one button opens the maintenance info URL from the string
 * resources with an ACTION_VIEW intent, so the system picks the app that views it.
 */
package jp.pelvira.cheerz.status

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views

class MaintenanceFragment : Fragment() {
    private val submitButton: View by Views.bind(this, R.id.submit_button)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_maintenance, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LogUtil.i("MaintenanceFragment", "onActivityCreated")

        // The listener is attached here, after onCreateView has inflated fragment_maintenance, the
        // layout that holds submit_button.
        submitButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.maintenance_info_url)))
            startActivity(intent)
        }
    }

}

/*
 * Offers a single button that opens an AddInformationFragment created with true, placing it
 * through that fragment's replaceToMe on this fragment's manager.
 */
package jp.pelvira.cheerz.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views

/**
 * 要望情報画面
 */
class DemandInformationFragment : Fragment() {

    private val demandButton: View by Views.bind(this, R.id.demand_button)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_demand_information, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("DemandInformationFragment", "onActivityCreated")

        // Bound lazily, so the listener can only be attached here, after onCreateView has inflated
        // the layout.
        demandButton.setOnClickListener {
            AddInformationFragment.newInstance(true).replaceToMe(fragmentManager)
        }
    }
}

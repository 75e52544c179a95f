/*
 * Lists the user's purchased items in a pull-to-refresh RecyclerView and opens a detail screen for
 * a tapped row. onCreate wires the adapter around list, then shows the refresh spinner and calls
 * reload. Pulling down calls reload again. reload fetches the history through ApiTask2 and
 * Backend, passes the result to adapter.reset, and shows emptyView only when nothing comes back. A
 * tap reads ecItemId at that position of list and starts EcPurchaseDetailActivity with
 * REQUEST_CODE.
 */
package jp.pelvira.cheerz.ec

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.EcPurchaseItem
import jp.pelvira.cheerz.utils.TrackUtil

class EcPurchaseHistoryActivity : AppCompatActivity() {

    private val activity: Activity  get() = this

    val refreshLayout: SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)
    private val listView: RecyclerView by Views.bind(this, R.id.list_view)
    private val backButton: View by Views.bind(this, R.id.back_button)
    private val emptyView: View by Views.bind(this, R.id.empty_view)

    lateinit var adapter: EcPurchaseItemAdapter
    lateinit var layoutManager: LinearLayoutManager
    lateinit var list: ArrayList<EcPurchaseItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ec_purchase_history)

        backButton.setOnClickListener { onBackPressed() }

        // The same ArrayList instance is given to the adapter and read by the click handler, so a
        // tapped position indexes into it.
        list = arrayListOf()
        adapter = EcPurchaseItemAdapter(activity, list)
        adapter.setOnItemClickListener(object : EcPurchaseItemAdapter.OnItemClickListener {

            override fun onItemClick(view: View, position: Int) {
                jumpToDetail(list[position].ecItemId)
            }
        })

        layoutManager = LinearLayoutManager(activity)
        listView.layoutManager = layoutManager
        listView.adapter = adapter

        // 引っ張って更新
        refreshLayout.setOnRefreshListener { reload() }

        // The spinner is turned on by hand for the first load, because setting isRefreshing
        // doesn't fire the refresh listener.
        refreshLayout.isRefreshing = true
        reload()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so coming back from the detail screen reports the screen again.
        TrackUtil(this).screen("購入アイテム履歴")
    }

    private fun reload() {
        ApiTask2(activity, ApiTask.Failed.None, {
            Backend.sharedInstance(it).ecPurchseHistoryList()
        })
                .onSuccess {list ->
                    adapter.reset(list)

                    // An empty result shows emptyView. Any other size hides it, so a later refresh
                    // that finds items clears the empty state.
                    if (0 == list.size)
                        emptyView.visibility = View.VISIBLE
                    else
                        emptyView.visibility = View.GONE
                }
                .with(refreshLayout)
                .execute()
    }

    private fun jumpToDetail(id: Long) {
        EcPurchaseDetailActivity.start(this, id, REQUEST_CODE)
    }

    companion object {
        /**
         * Passed with each detail screen that this activity opens.
         */
        private const val REQUEST_CODE = 4528


        fun start(context: Context) {
            context.startActivity(Intent(context, EcPurchaseHistoryActivity::class.java))
        }
    }
}

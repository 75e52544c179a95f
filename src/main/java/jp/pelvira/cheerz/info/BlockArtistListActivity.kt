/*
 * Hosts BlockArtistListFragment in fragment_container and is opened through start with a poster id
 * extra. onCreate reads the id, defaulting to 0 when absent, then places a new fragment instance
 * in the container.
 */
package jp.pelvira.cheerz.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import jp.pelvira.cheerz.R

/*
 * ブロックしたコンテンツ作者・ユーザの一覧
 */
class BlockArtistListActivity : FragmentActivity() {

    //---------------------------------------------------------------------------------------------
    companion object {
        private val POSTER_ID = "POSTER_ID"

        fun start(context: Activity, posterId: Long) {
            val intent = Intent(context, BlockArtistListActivity::class.java)
            intent.putExtra(POSTER_ID, posterId)
            context.startActivity(intent)
        }
    }

    private var posterId: Long = 0L


    //---------------------------------------------------------------------------------------------
    //region  LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block_artist_list)

        posterId = intent.getLongExtra(POSTER_ID, 0)
        val fragment = BlockArtistListFragment()
        // Runs on every onCreate, so after recreation a restored fragment is swapped for a new
        // one.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    //---------------------------------------------------------------------------------------------
}

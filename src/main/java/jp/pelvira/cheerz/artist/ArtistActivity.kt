/*
 * Hosts one of six artist-related screens in a single fragment container, chosen by a mode carried
 * in the launching intent. The companion start methods build that intent, storing the mode's
 * ordinal plus either an id under POSTER_ID or a category id and caption. onCreate reads the
 * ordinal back, maps it to a Mode and adds the matching fragment, while the private getters read
 * the remaining extras from the intent on demand.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil

class ArtistActivity : FragmentActivity() {
    /**
     * Only ordinals travel in the intent, so reordering these constants changes which screen an
     * already-built intent opens.
     */
    enum class Mode {
        Unit,
        Member,
        Detail,
        Result,
        Favorites,
        Collaboration
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_artist)

        LogUtil.i("ArtistActivity", "onCreate")

        // After recreation the fragment manager restores the fragment added earlier, so adding
        // another here would stack a duplicate in the container.
        if (savedInstanceState != null) {
            return
        }

        // A missing MODE_INDEX extra defaults to 0 and opens Unit; an index outside the enum's
        // range throws.
        val mode = Mode.values()[intent.getIntExtra(MODE_INDEX, 0)]
        when (mode) {
            Mode.Detail -> addFragment(ArtistDetailFragment.newInstance(posterId))
            Mode.Result -> addFragment(ArtistResultFragment.newInstance(posterId))
            Mode.Unit -> addFragment(UnitPageFragment.newInstance(groupId))
            Mode.Member -> addFragment(MemberListFragment.newInstance(groupId))
            Mode.Favorites -> addFragment(FavoriteListFragment())
            Mode.Collaboration -> addFragment(CollaboRankingFragment.newInstance(categoryId, caption))
        }
    }

    private val posterId: Long
        get() = intent.getLongExtra(POSTER_ID, 0)

    // The unit and member pages receive the group id under the POSTER_ID extra
    private val groupId: Long
        get() = intent.getLongExtra(POSTER_ID, 0)

    /**
     * Falls back to the fixed value written here when the intent has no LABEL_ID, as with intents
     * built by the posterId overload.
     */
    private val categoryId: Long
        get() = intent.getLongExtra(LABEL_ID, -9223372036854775806L)

    /**
     * An absent caption yields an empty string rather than null.
     */
    private val caption: String
        get() = intent.getStringExtra(CAPTION) ?: ""

    private fun addFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
    }

    companion object {
        private const val MODE_INDEX = "MODE_INDEX"
        private const val POSTER_ID = "POSTER_ID"
        private const val LABEL_ID = "LABEL_ID"
        private const val CAPTION = "CAPTION"

        /**
         * Writes only MODE_INDEX and POSTER_ID, so the category id and caption getters return
         * their defaults for these intents.
         */
        private fun buildIntent(context: Context, mode: Mode, posterId: Long): Intent {
            val intent = Intent(context, ArtistActivity::class.java)
            intent.putExtra(MODE_INDEX, mode.ordinal)
            intent.putExtra(POSTER_ID, posterId)
            return intent
        }

        private fun buildIntent(context: Context, mode: Mode, categoryId: Long, caption: String): Intent {
            val intent = Intent(context, ArtistActivity::class.java)
            intent.putExtra(MODE_INDEX, mode.ordinal)
            intent.putExtra(LABEL_ID, categoryId)
            intent.putExtra(CAPTION, caption)
            return intent
        }

        fun startDetailPage(context: Context, posterId: Long) {
            context.startActivity(buildIntent(context, Mode.Detail, posterId))
        }

        fun startResultPage(context: Context, posterId: Long) {
            context.startActivity(buildIntent(context, Mode.Result, posterId))
        }

        /**
         * The nullable-context starters silently do nothing when given null.
         */
        fun startUnitPage(context: Context?, groupId: Long) {
            if (context != null) {
                context.startActivity(buildIntent(context, Mode.Unit, groupId))
            }
        }

        fun startMemberPage(context: Context?, groupId: Long) {
            if (context != null) {
                context.startActivity(buildIntent(context, Mode.Member, groupId))
            }
        }

        fun startFavorites(context: Context) {
            // Favorites reads no id, so the 0 passed here is never used.
            context.startActivity(buildIntent(context, Mode.Favorites, 0))
        }

        fun startCollaboration(context: Context?, categoryId: Long, name: String) {
            if (context != null) {
                context.startActivity(buildIntent(context, Mode.Collaboration, categoryId, name))
            }
        }
    }
}

/*
 * Opens a report screen for one poster: start puts the poster id into the intent, and onCreate
 * reads it back to build the hosted ReportArtistFragment.
 */
package jp.pelvira.cheerz.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import jp.pelvira.cheerz.R

class ReportArtistActivity : FragmentActivity() {

  companion object {
    private const val POSTER_ID = "POSTER_ID"

    fun start(context: Activity, posterId: Long) {
      val intent = Intent(context, ReportArtistActivity::class.java)
      intent.putExtra(POSTER_ID, posterId)
      context.startActivity(intent)
    }
  }

  private var posterId: Long = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_report_artist)

    // Falls back to 0 when the extra is absent.
    posterId = intent.getLongExtra(POSTER_ID, 0)

    // After recreation the fragment manager restores the fragment itself, so adding it again would
    // stack a duplicate.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction()
          .add(R.id.fragment_container, ReportArtistFragment.newInstance(posterId))
          .commit()
    }
  }
}

/*
 * Shows one of three cover panels (before, playing or after) from an inflated layout, plus a
 * favorite button whose click listener the caller supplies. The status property reads and writes
 * state only through panel visibility, with no separate field. So the getter reflects whatever the
 * setter or other code last made visible. show makes the whole view visible before it switches
 * panels.
 */
package jp.pelvira.cheerz.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views

class LiveCoverView : FrameLayout {

    /**
     * None means every panel is hidden.
     */
    enum class Status {
        None,
        Before,
        Playing,
        After
    }

    /**
     * Child views are read through .value on each access and exist only after initialize inflates
     * the layout.
     */
    private val beforePanelLazy = Views.bind<View>(this, R.id.live_cover_before_panel)
    private val playingPanelLazy = Views.bind<View>(this, R.id.live_cover_playing_panel)
    private val afterPanelLazy = Views.bind<View>(this, R.id.live_cover_after_panel)
    private val favoriteButtonLazy = Views.bind<View>(this, R.id.live_cover_favorite_button)

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.view_live_cover, this)
    }

    private val beforePanel: View
        get() = beforePanelLazy.value

    private val playingPanel: View
        get() = playingPanelLazy.value

    private val afterPanel: View
        get() = afterPanelLazy.value

    private val favoriteButton: View
        get() = favoriteButtonLazy.value

    var status: Status
        get() {
            // Panels are checked in the order before, playing, after; if more than one is visible,
            // the first one wins.
            return if (beforePanel.visibility == VISIBLE) {
                Status.Before
            } else if (playingPanel.visibility == VISIBLE) {
                Status.Playing
            } else if (afterPanel.visibility == VISIBLE) {
                Status.After
            } else {
                Status.None
            }
        }
        set(value) {

            // Each branch leaves at most one panel visible, so the getter then returns the value
            // just set.
            when (value) {
                Status.None -> {
                    beforePanel.visibility = View.GONE
                    playingPanel.visibility = View.GONE
                    afterPanel.visibility = View.GONE
                }

                Status.Before -> {
                    beforePanel.visibility = View.VISIBLE
                    playingPanel.visibility = View.GONE
                    afterPanel.visibility = View.GONE
                }

                Status.Playing -> {
                    beforePanel.visibility = View.GONE
                    playingPanel.visibility = View.VISIBLE
                    afterPanel.visibility = View.GONE
                }

                Status.After -> {
                    beforePanel.visibility = View.GONE
                    playingPanel.visibility = View.GONE
                    afterPanel.visibility = View.VISIBLE
                }
            }

        }

    fun show(status: Status) {
        // The view's own visibility is set first, since status only toggles the panels, and panels
        // inside a hidden cover would not appear.
        visibility = View.VISIBLE
        this.status = status
    }

    /**
     * Only the favorite button gets this listener.
     */
    fun setOnFavoriteClickListener(listener: View.OnClickListener) {
        favoriteButton.setOnClickListener(listener)
    }

}

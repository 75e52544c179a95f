/*
 * Gives the right-side icon views of a comment row: the layout, icon, ring and supporter number.
 * Each view is looked up by id once, on first use, and then reused.
 */
package jp.pelvira.cheerz.artist

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import jp.pelvira.cheerz.R

internal class ViewHolderIconRight(private val holder: CommunityThreadActivity.CommentAdapter.ViewHolder) {

    val layout           by lazy { holder.view.findViewById<View>(R.id.icon_layout_r)        }
    val iconImage        by lazy { holder.view.findViewById<ImageView>(R.id.icon_image_r)    }
    val ringImage        by lazy { holder.view.findViewById<ImageView>(R.id.ring_image_r)    }
    val supportNo        by lazy { holder.view.findViewById<TextView>(R.id.supporter_no_r)   }
}

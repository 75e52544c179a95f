/*
 * Binds a list of EcPurchaseStorage entries to image rows in a RecyclerView and marks one row as
 * selected. rowIndex holds the selected position. A row tap or updateRowIndex sets it and then
 * redraws every row. onBindViewHolder shows selecting_text only on the row whose position equals
 * rowIndex. Taps also go to the listener given to setOnItemClickListener, which has to be set
 * before the first tap, and images are loaded into each row through Glide.
 */
package jp.pelvira.cheerz.ec

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.EcPurchaseStorage

class EcImageAdapter(context: Context, var list: ArrayList<EcPurchaseStorage>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val context = context
    /**
     * Starts at 0, so the first row shows as selected before any tap. A value outside 0 until
     * list.size leaves no row marked.
     */
    var rowIndex = 0
    lateinit var listener: OnItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {

        val view: View = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_ec_image, parent, false)

        return DataViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun updateRowIndex(position: Int) {
        rowIndex = position
        // The whole list is redrawn because the old selected row has to hide its label, and its
        // position isn't kept anywhere else.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data: EcPurchaseStorage = list[position]
        when (holder) {
            is DataViewHolder -> {
                // A null imageUrl becomes an empty string, which loadImage turns into the
                // not-found drawable instead of a Glide request.
                holder.itemImage.loadImage(context, data.imageUrl ?: "")

                // クリックした時の処理
                holder.itemView.setOnClickListener(object : View.OnClickListener {

                    override fun onClick(view: View) {
                        // 選択時の背景を選択した行のインデックスに変更する
                        rowIndex = position
                        // The listener is told before the redraw below, with the position this row
                        // was bound at.
                        listener.onItemClick(view, position)

                        // Redraws every row, so the label moves from the previously selected row
                        // to this one.
                        notifyDataSetChanged()
                    }
                })

                // 選択中か否で出し分け
                if (rowIndex == position) {
                    holder.selectingText.visibility = View.VISIBLE
                } else {
                    holder.selectingText.visibility = View.GONE
                }
            }
        }
    }

    interface OnItemClickListener { // クリックしたパネルとその位置を通知する。
        fun onItemClick(view: View, position: Int)
    }

    // クリック時のリスナーを設定する
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }


    inner class DataViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val selectingText: TextView by Views.bind(itemView, R.id.selecting_text)
        val itemImage: ImageView by Views.bind(itemView, R.id.item_image)
    }

    /**
     * Casts the context to Activity so Glide is tied to that activity, and skips loading once the
     * activity is finishing. While loading, the loading card shows. On an error or a null model,
     * the not-found card shows. dontAnimate turns off the transition, and fitCenter scales the
     * bitmap to fit the view.
     */
    private fun ImageView.loadImage(context: Context, url: String) {
        val activity = context as Activity
        if (activity.isFinishing)
            return

        if (0 < url.length) {
            val options = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading)
                    .error(R.drawable.lib_card_notfound)
                    .fallback(R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .fitCenter()

            Glide.with(activity)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(this)
        } else {
            this.setImageResource(R.drawable.lib_card_notfound)
        }
    }
}

/*
 * Binds purchase history entries to rows showing the image, name, poster, category and order date,
 * and reports row taps to a listener by position. The list is shared with the caller and changed
 * in place by reset, which then redraws every row. listener is lateinit, so it must be set through
 * setOnItemClickListener before any row is tapped. Images load through Glide against context,
 * which loadImage casts to Activity.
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
import jp.pelvira.cheerz.models.EcPurchaseItem

/**
 * The rows of the purchase history. reset refills the list it was given, so a caller holding the
 * same list reads the rows by position.
 */
class EcPurchaseItemAdapter(context: Context, private val list: ArrayList<EcPurchaseItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val context = context
    lateinit var listener: OnItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ec_purchase, parent, false)
        return DataViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = list[position]
        // onCreateViewHolder only ever creates a DataViewHolder, so this check always passes.
        if (holder is DataViewHolder) {
            holder.itemImage.loadImage(context, data.imageUrl)
            holder.nameText.text = data.name
            holder.posterNameText.text = data.posterName
            holder.categoryText.text = data.ecCategoryName
            holder.dateText.text = data.orderAt
            // Reports the position at bind time; the notifyDataSetChanged in reset rebinds the
            // rows, which refreshes it.
            holder.itemView.setOnClickListener { view -> listener.onItemClick(view, position) }
        }
    }

    fun reset(items: List<EcPurchaseItem>) {
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    inner class DataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemImage: ImageView by Views.bind(itemView, R.id.item_image)
        val nameText: TextView by Views.bind(itemView, R.id.name_text)
        val posterNameText: TextView by Views.bind(itemView, R.id.poster_name_text)
        val categoryText: TextView by Views.bind(itemView, R.id.category_text)
        val dateText: TextView by Views.bind(itemView, R.id.date_text)
    }

    private fun ImageView.loadImage(context: Context, url: String) {
        val activity = context as Activity
        // A finishing activity skips the load, leaving whatever image the recycled view last
        // showed.
        if (activity.isFinishing)
            return

        // An empty address shows the not-found image directly instead of starting a request.
        if (url.isNotEmpty()) {
            // dontAnimate avoids a cross-fade from the loading image, and fitCenter keeps the
            // whole picture inside the row.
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
            setImageResource(R.drawable.lib_card_notfound)
        }
    }
}

/*
 * Shows apps as icon-and-name rows in a RecyclerView and reports which row was tapped. The adapter
 * inflates one item layout per holder and fills it from the DTO at the bound position. Each holder
 * forwards taps on its root layout to the listener. Rows are read straight from the list passed
 * in, so changes to it appear only after the adapter is notified.
 */
package com.github.shadowsocks.wpdnjs.activity.select.rv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.shadowsocks.R

class SelectAppListRvAdapter(private val context: Context, private val dtoArrayList: ArrayList<SelectAppListRvDTO>, private val selectAppListClickListener: SelectAppListClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflating with a null parent drops the XML root's layout params, so the next lines set
        // full width and wrapped height explicitly.
        val view: View = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_favicon, null, false)
        val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        view.setLayoutParams(lp)
        return SelectAppListRvItemViewHolder(view, selectAppListClickListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder returns only this holder type; there is a
        // single view type.
        val viewHolder: SelectAppListRvItemViewHolder = holder as SelectAppListRvItemViewHolder
        val selectAppListRvDTO = dtoArrayList[position]

        val iv_safevisit_app_icon:ImageView = viewHolder.iv_safevisit_app_icon
        iv_safevisit_app_icon.setImageDrawable(selectAppListRvDTO.appIcon)

        val tv_safevisit_app_title: TextView = viewHolder.tv_safevisit_app_title
        tv_safevisit_app_title.setText(selectAppListRvDTO.appName)
    }

    override fun getItemCount(): Int {
        return dtoArrayList.size
    }

    inner class SelectAppListRvItemViewHolder(itemView: View, val selectAppListClickListener: SelectAppListClickListener) : RecyclerView.ViewHolder(itemView) {
        val li_safevisit_item_root: LinearLayout = itemView.findViewById(R.id.li_safevisit_item_root)
        val iv_safevisit_app_icon:ImageView
        val tv_safevisit_app_title:TextView

        init {
            // The position is read at tap time, so it follows moved items. It can be
            // RecyclerView.NO_POSITION (-1) while a layout change is pending.
            li_safevisit_item_root.setOnClickListener(View.OnClickListener { selectAppListClickListener.clickedPosition(getAdapterPosition()) })

            iv_safevisit_app_icon = itemView.findViewById(R.id.iv_safevisit_app_icon)
            tv_safevisit_app_title = itemView.findViewById(R.id.tv_safevisit_app_title)

        }
    }
}

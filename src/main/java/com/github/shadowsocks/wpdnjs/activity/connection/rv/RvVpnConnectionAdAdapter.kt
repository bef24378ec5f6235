/*
 * Binds a list of RvVpnConnectionAdDTO items to rows inflated from item_rv_example. Each holder
 * hooks a click listener on its root LinearLayout and reports the clicked row's position to the
 * RvVpnConnectionAdClickListener given to the adapter. The row count follows the list's size.
 */
package com.github.shadowsocks.wpdnjs.activity.connection.rv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.R

class RvVpnConnectionAdAdapter(
    private val context: Context,
    private val dtoArrayList: ArrayList<RvVpnConnectionAdDTO>,
    private val rvItemClickListener: RvVpnConnectionAdClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflating with a null parent drops the layout root's XML params, so full width and
        // wrapped height are set by hand below.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_rv_example, null, false)

        val lp = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        view.layoutParams = lp

        return RvVpnConnectionAdItemViewHolder(view, rvItemClickListener)
    }

    override fun getItemCount(): Int {
        return dtoArrayList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only this holder type.
        holder as RvVpnConnectionAdItemViewHolder

        val dto: RvVpnConnectionAdDTO = dtoArrayList[position]

    }

    class RvVpnConnectionAdItemViewHolder(itemView: View, rvItemClickListener: RvVpnConnectionAdClickListener) :
        RecyclerView.ViewHolder(itemView) {
        var li_rv_example_item_root: LinearLayout

        init {
            li_rv_example_item_root = itemView.findViewById(R.id.li_rv_example_item_root)

            li_rv_example_item_root.setOnClickListener {
                // adapterPosition is read at click time, so it follows moves; it is NO_POSITION
                // (-1) if the row was removed.
                rvItemClickListener.clickedPosition(adapterPosition)
            }
        }
    }


}

/*
 * Binds each row from dtoArrayList, which the adapter holds as given. Changes to that list only
 * show after the usual RecyclerView notify calls. The selected id is fixed at construction, and
 * the adapter has no setter for it. The holder wires the row, modify and delete clicks to the
 * listener, passing the row's current adapter position rather than the list object.
 */
package com.github.shadowsocks.wpdnjs.activity.main.list.getapi.rv

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.activity.main.list.VpnServerListItemDTO

/**
 * Server rows with flag, name and host; the row of the selected id is marked. Own-server rows also
 * show modify and delete buttons.
 */
open class GetApiVpnServerListAdapter(
    private val context: Context,
    private val dtoArrayList: ArrayList<VpnServerListItemDTO>,
    private val clickListener: GetApiVpnServerListClickListener,
    private val selectVpnServerId: Long
) : RecyclerView.Adapter<GetApiVpnServerListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vpn_server, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = dtoArrayList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dto = dtoArrayList[position]
        // isUserAdd is nullable, so the comparison with true treats null as an API row.
        val isUserAdd = dto.isUserAdd == true
        // Own-server rows get the add icon. Other rows take their flag from the main activity's
        // lookup by country code, and fall back to the transparent flag when no main activity is
        // set.
        holder.flag.setBackgroundResource(
            if (isUserAdd) R.drawable.ic_vpn_list_add_24dp else BaseNativeActivity.mainActivity?.getFlagMasterResID(dto.countryKind ?: "") ?: R.drawable.flag_transparent)
        holder.name.text = dto.name
        holder.host.text = dto.host
        // dto.id is a Long? compared with a Long, so a row with a null id is never marked.
        val isSelected = dto.id == selectVpnServerId
        holder.root.isSelected = isSelected
        // Both branches set a colour because holders are recycled; without the else branch, a
        // highlight from an earlier row would remain.
        holder.root.setBackgroundColor(if (isSelected) Color.parseColor("#C5CAE9") else Color.TRANSPARENT)
        // Visibility is also set both ways so a reused holder does not keep buttons from an
        // own-server row.
        holder.modify.visibility = if (isUserAdd) View.VISIBLE else View.GONE
        holder.delete.visibility = if (isUserAdd) View.VISIBLE else View.GONE
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: LinearLayout = itemView.findViewById(R.id.li_vpn_server_item_root)
        val flag: ImageView = itemView.findViewById(R.id.iv_vpn_server_flag)
        val name: TextView = itemView.findViewById(R.id.tv_vpn_server_name)
        val host: TextView = itemView.findViewById(R.id.tv_vpn_server_host)
        val modify: ImageView = itemView.findViewById(R.id.iv_vpn_server_modify)
        val delete: ImageView = itemView.findViewById(R.id.iv_vpn_server_delete)

        init {
            // adapterPosition is read at click time, so it follows moved rows. RecyclerView
            // reports -1 while the item is being removed.
            root.setOnClickListener { clickListener.clickedItemPosition(adapterPosition) }
            modify.setOnClickListener { clickListener.clickedUserAddModifyBtn(adapterPosition) }
            delete.setOnClickListener { clickListener.clickedUserAddDeleteBtn(adapterPosition) }
        }
    }
}

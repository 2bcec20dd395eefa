/*
 * Turns each DrawerModule in drawerList into a row that shows its icon and name. Tapping a row
 * calls itemClick with that row's position and item. The list is only read here, so rows match
 * whatever the list holds when they are bound.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.code.cardvpn.R
import com.code.cardvpn.module.DrawerModule

import java.util.ArrayList

class DrawerAdapter (private val context: Context,
                     private val drawerList: ArrayList<DrawerModule>,
                     private val itemClick: (Int, DrawerModule) -> Unit) : RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder>() {



    class DrawerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.item_main_drawer_img)
        val name : TextView = view.findViewById(R.id.item_main_drawer_name)
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerAdapter.DrawerViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout's params resolve against it.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_main_drawer, parent, false)
        return DrawerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: DrawerAdapter.DrawerViewHolder, position: Int) {
        val drawerData = drawerList[position]
        holder.icon.setImageResource(drawerData.iconId)
        holder.name.text = drawerData.name
        // The listener is reset on each bind, so a recycled row reports the item it now shows
        // rather than an earlier one.
        holder.itemView.setOnClickListener {
            itemClick.invoke(position, drawerData)
        }
    }

    override fun getItemCount(): Int = drawerList.size


}

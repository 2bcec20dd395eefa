/*
 * Shows a list of nodes, each row with a flag loaded by Glide as a circle, a display name, a delay
 * reading with a quality icon, and a check mark on the node saved as the default. The list may
 * start null and is replaced through setItems, which redraws every row. Clicks are debounced and
 * report the row position and item to itemClick.
 */
package app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.code.cardvpn.R
import com.code.cardvpn.controller.DebouncedClickListener
import com.code.cardvpn.module.Information
import com.google.gson.Gson

import util.DeviceInfo
import util.FlagHelper
import util.PrefsStore

class NodeListAdapter (private val context: Context,private var items: List<Information>? = null,val itemClick: (Int, Information) -> Unit) : RecyclerView.Adapter<NodeListAdapter.NodeViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeViewHolder {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_node_list, parent, false)
                return NodeViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: NodeViewHolder, @SuppressLint("RecyclerView") position: Int) {
                // items is non-null here because getItemCount reports 0 while it is null, so no
                // row is bound.
                val item = items!![position]
                Glide.with(context).load(FlagHelper.getFlagUrl(item.enReadyDefinition)).apply(RequestOptions().circleCrop()).into(
                    holder.icon
                )
                // Uses the English title when present and falls back to enReadyDefinition when
                // there is no title or its en is null.
                holder.name.text = if(item.nodeTitle != null) item.nodeTitle.en ?: item.enReadyDefinition else item.enReadyDefinition
                val stringDelay = item.delay
                // -1 marks a missing delay, so the when below sets no icon.
                var intDelay = -1
                if (stringDelay != null) {
                        holder.delay.text = stringDelay
                        // Delay arrives as text such as "250ms"; stripping "ms" gives 250, which
                        // falls in the 200–999 middle band, while 1000 and up is poor and lower
                        // values are good. Text that is not a number after stripping makes toInt
                        // throw.
                        intDelay = stringDelay.replace("ms","").toInt()
                }
                when {
                        (intDelay >= 1000) -> holder.delayIcon.setImageResource(R.drawable.icon_node_poor)
                        (intDelay >= 200) -> holder.delayIcon.setImageResource(R.drawable.icon_node_center)
                        (intDelay != -1) -> holder.delayIcon.setImageResource(R.drawable.icon_node_good)
                }
                // The default node is stored as JSON and parsed on every bind; the check shows
                // only when its evidenceId equals this row's.
                val def = PrefsStore.getString("def_node")
                val data = Gson().fromJson(def, Information::class.java)
                holder.select.visibility = if(data != null && data.evidenceId == item.evidenceId) View.VISIBLE else View.GONE
                // The callback gets the position captured when this row was bound.
                holder.itemView.setOnClickListener(object : DebouncedClickListener() {
                        override fun onDebouncedClick(v: View) {
                                itemClick.invoke(position, item)
                        }
                })
        }

        override fun getItemCount(): Int {
                return items?.size ?: 0
        }

        fun setItems(newItems: List<Information>) {
                items = newItems
                notifyDataSetChanged()
        }

        class NodeViewHolder(view: View) : RecyclerView.ViewHolder(view){
                val icon = view.findViewById<ImageView>(R.id.node_item_icon)
                val name = view.findViewById<TextView>(R.id.node_item_name)
                val delay = view.findViewById<TextView>(R.id.node_item_delay)
                val delayIcon = view.findViewById<ImageView>(R.id.node_item_delay_icon)
                val select = view.findViewById<ImageView>(R.id.node_item_select)
        }
}

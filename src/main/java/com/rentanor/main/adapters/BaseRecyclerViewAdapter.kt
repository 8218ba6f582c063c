/*
 * Abstract adapter that owns a list and sends RecyclerView the matching change notice when the
 * list is cleared, added to, edited or shortened; subclasses supply the rows, the item count and
 * the filter that filterItem runs.
 */
package com.rentanor.main.adapters

import android.view.View
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewAdapter<T>(private val dataset: ArrayList<T>) : RecyclerView.Adapter<BaseRecyclerViewAdapter.ViewHolder>(), Filterable {

    open class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun clearList() {
        /**
         * The size is read before clearing because it is zero afterwards, which would make the
         * removal range empty.
         */
        val oldSize = dataset.size
        dataset.clear()
        notifyItemRangeRemoved(0, oldSize)
    }

    fun addItem(item: T) {
        val shownCount = itemCount
        dataset.add(item)
        // While a search is typed, the shown list is the filter's copy, which the new item does not join.
        if (itemCount > shownCount) notifyItemInserted(shownCount)
    }

    fun editItem(item: T, position: Int) {
        dataset[position] = item
        notifyItemChanged(position)
    }

    fun deleteItem(position: Int) {
        dataset.removeAt(position)
        notifyItemRemoved(position)
        // Rows after the removed one shift up by one, so every remaining row is rebound at its new
        // position.
        notifyItemRangeChanged(0, itemCount)
    }

    fun filterItem(text: String) {
        filter.filter(text)
    }

}

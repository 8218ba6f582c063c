/*
 * Binds account statement rows to the list_statement layout for a RecyclerView. onCreateViewHolder
 * inflates a row and records the parent's context, which bindViewHolder later uses to pick the
 * status colour. RecyclerView creates a holder before binding it, so the context is set by the
 * time any row is bound. Each row copies seven text fields from its Statement.
 */
package com.rentanor.modules.customer.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rentanor.R
import com.rentanor.main.activities.BaseActivity
import com.rentanor.main.adapters.BaseRecyclerViewAdapter
import com.rentanor.profiles.Statement

class StatementRecyclerViewAdapter (private var dataset: ArrayList<Statement> = ArrayList()) : BaseRecyclerViewAdapter<Statement>(dataset)
{
    private lateinit var activity : BaseActivity
    private lateinit var ctx: Context

    companion object {
        private val VIEW_ID = R.layout.list_statement
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Cached for the colour lookups in bindViewHolder and overwritten on every holder
        // creation.
        ctx = parent.context
        // This cast throws ClassCastException if the list is hosted in a context that is not a
        // BaseActivity.
        activity = ctx as BaseActivity
        return ViewHolder(LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false))
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        // The base class passes its own holder type, and the downcast holds because
        // onCreateViewHolder only returns this adapter's ViewHolder.
        bindViewHolder(holder as ViewHolder, position)
    }

    override fun getItemCount(): Int {
        return dataset.size
    }

    override fun getFilter(): Filter {
        return object : Filter()
        {
            override fun performFiltering(constraint: CharSequence?) : FilterResults
            {
                return FilterResults()
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?)
            {

            }
        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView keeps position below getItemCount, so it always indexes inside dataset.
        val statement: Statement = dataset[position]
        holder.dateText.text = statement.date
        holder.statusText.text = statement.status
        holder.documentNumberText.text = statement.documentNumber
        holder.descriptionText.text = statement.description
        holder.debitText.text = statement.debit
        holder.creditText.text = statement.credit
        holder.balanceText.text = statement.balance

        // This is an exact, case-sensitive match, so only "Cleared" gets the success colour and
        // any other value, such as "cleared" or "Pending", is grey.
        if (statement.status == "Cleared") holder.statusText.setTextColor(ContextCompat.getColor(ctx, R.color.success))
        else holder.statusText.setTextColor(ContextCompat.getColor(ctx, R.color.grey))

    }

    /**
     * Each row view is looked up once per inflated row, so binding makes no findViewById calls.
     */
    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view)
    {
        val dateText: TextView = view.findViewById(R.id.date)
        val statusText: TextView = view.findViewById(R.id.status)
        val documentNumberText: TextView = view.findViewById(R.id.number)
        val descriptionText: TextView = view.findViewById(R.id.description)
        val debitText: TextView = view.findViewById(R.id.debit)
        val creditText: TextView = view.findViewById(R.id.credit)
        val balanceText: TextView = view.findViewById(R.id.balance)
    }
}

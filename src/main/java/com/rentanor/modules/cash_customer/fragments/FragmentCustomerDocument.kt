/*
 * Lists one customer's documents of a single DocumentType, kept in the fragment arguments, and
 * opens the matching activity to create or view a document. onCreateView takes the customer from
 * the host ActivityCustomer and picks the invoice or cash bill adapter. getClazz picks the target
 * activity from the same type. newDocument and viewDocument both send the customer and the type,
 * and viewDocument also sends the chosen document.
 */
package com.rentanor.modules.cash_customer.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rentanor.R
import com.rentanor.enums.DocumentType
import com.rentanor.main.adapters.BaseRecyclerViewAdapter
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.cash_customer.activities.ActivityCustomer
import com.rentanor.modules.invoice.activities.ActivityDocument
import com.rentanor.modules.invoice.adapters.DocumentRecyclerViewAdapter
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Document
import com.rentanor.profiles.DocumentDataItem
import com.rentanor.views.MaterialEditText


class FragmentCustomerDocument(): BaseFragment() {

    // The type is kept in the arguments, so the fragment the system recreates (with no
    // constructor arguments) after a rotation keeps it.
    constructor(documentType: DocumentType) : this() {
        arguments = Bundle().apply { putSerializable("documentType", documentType) }
    }

    /**
     * Read from the arguments on every access and never cached. requireArguments throws if the
     * fragment was built with the no-argument constructor alone, since only the secondary
     * constructor sets arguments.
     */
    private val documentType get() = requireArguments().getSerializable("documentType") as DocumentType

    companion object {
        const val TAG = "Customer Document"
    }

    private lateinit var searchText: MaterialEditText
    private lateinit var recyclerView: RecyclerView
    /**
     * Nullable because types other than INVOICE and CASH_BILL get no adapter; the search listener
     * uses a safe call, so typing then does nothing.
     */
    private var recyclerViewAdapter: BaseRecyclerViewAdapter<DocumentDataItem>? = null
    private lateinit var documentList: ArrayList<DocumentDataItem>
    private lateinit var customer: Customer
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView

    /**
     * Returns null for any type other than INVOICE and CASH_BILL, matching the adapter choice in
     * onCreateView.
     */
    private fun getClazz(): Class<*>? {
        return when (documentType) {
            DocumentType.INVOICE -> ActivityDocument::class.java
            DocumentType.CASH_BILL -> com.rentanor.modules.cash_bill.activities.ActivityDocument::class.java
            else -> null
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search_listing, null)

        searchText = view.findViewById(R.id.search)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)

        // get customer
        customer = (activity as ActivityCustomer).customer

        // set search text listener
        searchText.doOnTextChange { text: CharSequence?, _, _, _ ->
            recyclerViewAdapter?.filterItem(text.toString())
        }

        // set recycler view
        documentList = ArrayList()
        // Each adapter supplies its own layout manager, so the type decides both the rows and the
        // layout. For any other type, neither an adapter nor a layout manager is set, and the list
        // stays empty.
        when(documentType) {
            DocumentType.INVOICE -> {
                recyclerViewAdapter = DocumentRecyclerViewAdapter(this, documentList)
                recyclerView.layoutManager = (recyclerViewAdapter as DocumentRecyclerViewAdapter).getLayoutManager(ctx)
            }

            DocumentType.CASH_BILL -> {
                recyclerViewAdapter = com.rentanor.modules.cash_bill.adapters.DocumentRecyclerViewAdapter(this, documentList)
                recyclerView.layoutManager = (recyclerViewAdapter as com.rentanor.modules.cash_bill.adapters.DocumentRecyclerViewAdapter).getLayoutManager(ctx)
            }

            else -> {
                recyclerViewAdapter = null
            }
        }
        recyclerView.adapter = recyclerViewAdapter

        return view
    }

    /**
     * Builds the same intent as viewDocument but with no document extra.
     */
    fun newDocument() {
        val intent = Intent(ctx, getClazz())

        intent.putExtra("customer", customer)
        intent.putExtra("documentType", documentType)
        startActivity(intent)
    }

    fun setNoItem(noItem: Boolean) {
        // transition
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)
        // The transition begins before the visibility changes so the change slides in. This relies
        // on noItemFrame having a ViewGroup parent.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)

        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    fun viewDocument(document: Document) {
        val intent = Intent(ctx, getClazz())

        intent.putExtra("document", document)
        intent.putExtra("customer", customer)
        intent.putExtra("documentType", documentType)
        startActivity(intent)
    }
}

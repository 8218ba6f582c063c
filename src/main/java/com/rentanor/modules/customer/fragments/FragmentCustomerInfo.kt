/*
 * Shows the details of the Customer held by the host ActivityCustomer in a set of MaterialEditText
 * fields. onCreateView binds the views and takes the customer reference. populateCustomerInfo then
 * copies the customer's values into those views, so it can only run after the view has been
 * created.
 */
package com.rentanor.modules.customer.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.customer.activities.ActivityCustomer
import com.rentanor.profiles.Customer
import com.rentanor.views.MaterialEditText

class FragmentCustomerInfo : BaseFragment() {

    /**
     * Set in onCreateView by casting the host activity to ActivityCustomer, so this fragment must
     * be attached to that activity or the cast throws.
     */
    private lateinit var customer: Customer
    private lateinit var codeText: MaterialEditText
    private lateinit var nameText: MaterialEditText
    private lateinit var addressText: MaterialEditText
    private lateinit var contactPersonText: MaterialEditText
    private lateinit var telephoneText: MaterialEditText
    private lateinit var mobilePhoneText: MaterialEditText
    private lateinit var emailText: MaterialEditText
    private lateinit var customerGroupText: MaterialEditText
    private lateinit var priceGroupText: MaterialEditText
    private lateinit var routeGroupText: MaterialEditText
    private lateinit var latitudeText: MaterialEditText
    private lateinit var longitudeText: MaterialEditText
    private lateinit var remarkText: MaterialEditText

    //-- Override Method --//
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        //View
        val view =  inflater.inflate(R.layout.fragment_customer_info, null)
        // Each view is looked up by id in the freshly inflated layout, so the layout must contain
        // every id used here or assigning the result to a non-null property fails.
        codeText = view.findViewById(R.id.code)
        nameText = view.findViewById(R.id.name)
        addressText = view.findViewById(R.id.address)
        contactPersonText = view.findViewById(R.id.contact_person)
        telephoneText = view.findViewById(R.id.telephone)
        mobilePhoneText = view.findViewById(R.id.mobile_phone)
        emailText = view.findViewById(R.id.email)
        remarkText = view.findViewById(R.id.remark)
        //Data
        customer = (activity as ActivityCustomer).customer
        return view
    }

    //-- Public Methods --//
    fun populateCustomerInfo() {
        // Calling this before onCreateView throws, because the lateinit views and customer are
        // still unset. Repeated calls simply overwrite the fields with the customer's values at
        // call time.
        codeText.setText(customer.code)
        nameText.setText(customer.name)
        addressText.setText(customer.address)
        contactPersonText.setText(customer.contactPerson)
        telephoneText.setText(customer.telephone)
        mobilePhoneText.setText(customer.mobilePhone)
        emailText.setText(customer.email)
        remarkText.setText(customer.remark)
    }

    companion object {
        const val TAG = "Information"
    }
}

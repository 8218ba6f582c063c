/*
 * Shows one customer's details as read-only style text fields inside the hosting ActivityCustomer.
 * onCreateView inflates the layout, looks up each field, takes the customer from the activity (the
 * cast fails if the host is any other activity) and hides the location and groups widgets.
 * populateCustomerInfo then copies the customer's text fields into the views, so it must run only
 * after onCreateView has assigned them.
 */
package com.rentanor.modules.cash_customer.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.card.MaterialCardView
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.cash_customer.activities.ActivityCustomer
import com.rentanor.profiles.Customer
import com.rentanor.views.MaterialEditText

class FragmentCustomerInfo : BaseFragment() {
    private lateinit var customer: Customer

    // Customer details
    private lateinit var codeText: MaterialEditText
    private lateinit var nameText: MaterialEditText
    private lateinit var addressText: MaterialEditText
    private lateinit var contactPersonText: MaterialEditText
    private lateinit var contactText: MaterialEditText
    private lateinit var mobilePhoneText: MaterialEditText
    private lateinit var emailText: MaterialEditText
    private lateinit var remarkText: MaterialEditText
    private lateinit var latitudeText: MaterialEditText
    private lateinit var longitudeText: MaterialEditText
    private lateinit var groupsCard: MaterialCardView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflating with a null parent returns the layout's own root without attaching it, and the
        // fragment framework adds the returned view to the container itself.
        val rootView = inflater.inflate(R.layout.fragment_customer_info, null)

        codeText = rootView.findViewById(R.id.code)
        nameText = rootView.findViewById(R.id.name)
        addressText = rootView.findViewById(R.id.address)
        contactPersonText = rootView.findViewById(R.id.contact_person)
        contactText = rootView.findViewById(R.id.contact)
        mobilePhoneText = rootView.findViewById(R.id.mobile_phone)
        emailText = rootView.findViewById(R.id.email)
        remarkText = rootView.findViewById(R.id.remark)
        latitudeText = rootView.findViewById(R.id.latitude)
        longitudeText = rootView.findViewById(R.id.longitude)
        groupsCard = rootView.findViewById(R.id.groups_card)

        // Bind customer detail
        customer = (activity as ActivityCustomer).customer

        // These three views are hidden each time the view is built, and populateCustomerInfo never
        // fills latitude or longitude, so no location or group data shows here.
        latitudeText.visibility = View.GONE
        longitudeText.visibility = View.GONE
        groupsCard.visibility = View.GONE

        return rootView
    }

    /**
     * Calling this before onCreateView throws, because the lateinit views and customer are not yet
     * set; it reads the customer fetched at view creation.
     */
    fun populateCustomerInfo() {
        codeText.setText(customer.code)
        nameText.setText(customer.name)
        addressText.setText(customer.address)
        contactPersonText.setText(customer.contactPerson)
        contactText.setText(customer.contact)
        mobilePhoneText.setText(customer.mobilePhone)
        emailText.setText(customer.email)
        remarkText.setText(customer.remark)
    }

    companion object {
        const val TAG = "Information"
    }
}

/*
 * Holds a customer code as public MutableLiveData, so holders can observe and set it.
 */
package com.rentanor.modules.sales_order.fragments

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SharedViewModel : ViewModel() {
    val customerCode = MutableLiveData<String>()
}

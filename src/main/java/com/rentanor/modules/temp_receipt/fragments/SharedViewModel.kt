/*
 * Holds the customer code as LiveData in one shared ViewModel.
 */
package com.rentanor.modules.temp_receipt.fragments

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SharedViewModel : ViewModel() {

    val customerCode = MutableLiveData<String>()

}

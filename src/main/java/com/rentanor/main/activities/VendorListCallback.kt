/*
 * Handles the completion of a vendor list request whose result code and response body come through
 * Ref holders, read only when invoke runs. The throwable argument is not used, and result.element
 * alone picks the branch. On success each vendor in the response array is written to the vendor
 * table through handlerSQLite on the calling thread, then callBack is posted to the UI thread.
 * Errors show the body as a toast. An expired session shows the server's message, then calls
 * sessionExpired on ActivityMain and logs out otherwise.
 */
package com.rentanor.main.activities

import com.rentanor.handlers.HandlerApi
import com.rentanor.profiles.Vendor
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class VendorListCallback(private val result: Ref.IntRef, private val activity: BaseActivity,
                         private val content: Ref.ObjectRef<String>, private val callBack: () -> Unit)
    :(Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        // Any other result code matches no branch, so nothing is shown and callBack is not called.
        when (result.element) {
            HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                }
            }
            HandlerApi.RESULT_EXPIRED -> {
                // The body is parsed before switching to the UI thread, so a missing session
                // object throws JSONException here before any toast appears.
                val sessionJSON = JSONObject(content.element).getJSONObject("session")
                val sessionMessage = sessionJSON.getString("message")
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(sessionMessage)
                    if (activity is ActivityMain) {
                        activity.sessionExpired()
                    } else {
                        activity.logout(true)
                    }
                }
            }
            HandlerApi.RESULT_SUCCESS -> {
                val responseJSONArray = JSONObject(content.element).getJSONArray("response")

                for (i in 0 until responseJSONArray.length()) {
                    val vendorJSON = responseJSONArray.getJSONObject(i)
                    val vendor = Vendor()
                    vendor.id = vendorJSON.getString("id");
                    vendor.vendor_code = vendorJSON.getString("code")
                    vendor.vendor_name = vendorJSON.getString("name")
                    vendor.address = vendorJSON.getString("address")
                    vendor.contact_person = vendorJSON.getString("contact_person")
                    vendor.telephone = vendorJSON.getString("telephone")
                    vendor.mobile_phone = vendorJSON.getString("mobile_phone")
                    vendor.email = vendorJSON.getString("email")
                    vendor.latitude = vendorJSON.getString("latitude")
                    vendor.longitude = vendorJSON.getString("longitude")
                    vendor.remark = vendorJSON.getString("remark")
                    vendor.createSQLite(activity.handlerSQLite, hashMapOf(Pair("table_name", "vendor")))
                }

                // callBack is posted only after every row has been written.
                activity.runOnUiThread {
                    callBack()
                }
            }
        }
    }
}

/*
 * Handles the completion of a warehouse list request, reading the result code and body from shared
 * Ref holders when invoke runs. On success it stores each warehouse's code and name through
 * handlerSQLite, then posts callBack to the UI thread. Errors show the body as a toast, while an
 * expired session shows the server's message and either signals expiry on ActivityMain or logs
 * out.
 */
package com.rentanor.main.activities

import com.rentanor.handlers.HandlerApi
import com.rentanor.profiles.Warehouse
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class WarehouseListCallback (private val result: Ref.IntRef, private val activity: BaseActivity,
                              private val content: Ref.ObjectRef<String>, private val callBack: () -> Unit)
    :(Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        // The throwable is ignored, and an unmatched result code does nothing, so callBack is not
        // called.
        when (result.element) {
            HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                }
            }
            HandlerApi.RESULT_EXPIRED -> {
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
                    val warehouseJSON = responseJSONArray.getJSONObject(i)
                    val warehouse = Warehouse()
                    warehouse.warehouse_code = warehouseJSON.getString("warehouse_code");
                    warehouse.warehouse_name = warehouseJSON.getString("warehouse_name")
                    warehouse.createSQLite(activity.handlerSQLite)
                }

                // callBack is posted only after every row has been written.
                activity.runOnUiThread {
                    callBack()
                }
            }
        }
    }
}

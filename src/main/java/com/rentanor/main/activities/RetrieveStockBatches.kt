/*
 * Downloads the stock list in fixed-size batches by posting to stock_list.php, storing each
 * returned item locally through handlerSQLite. The batch index and total count sit in Ref holders
 * shared with the caller, and the first response sets the total that then bounds the loop.
 * Requests run on the calling coroutine's context, while parsing, saving, toasts and session
 * handling run on the main dispatcher. The loop stops after a network error or an expired session,
 * and callBack fires once the fetched batches cover the total.
 */
package com.rentanor.main.activities

import com.rentanor.handlers.HandlerApi
import com.rentanor.profiles.StockItem
import com.rentanor.profiles.UOM
import com.rentanor.profiles.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Start with currentBatchIndex at 0. A call with a nonzero index needs totalStockCount already
 * set, or the loop never runs and callBack is never invoked.
 */
internal suspend fun BaseActivity.retrieveStockBatches (user: User, sessionToken: String,
                                                        currentBatchIndex: Ref.IntRef, batchSize: Int,
                                                        totalStockCount: Ref.IntRef, callBack: () -> Unit) {
    // The first batch always runs; it reports the total count that bounds the remaining batches
    while ((currentBatchIndex.element * batchSize) < totalStockCount.element || currentBatchIndex.element == 0) {
        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", sessionToken)
        postData.put("batch_index", currentBatchIndex.element)
        postData.put("batch_size", batchSize)

        // The result code picks the branch below. The body is parsed as JSON on success and on
        // expiry, and shown as a toast on error.
        val (result, content) = handlerApi.httpPost("stock_list.php", postData)

        // Its boolean tells the loop whether to request another batch. Returning false from the
        // error and expiry branches ends the whole function.
        val keepFetching = withContext(Dispatchers.Main) {
            when (result) {
                HandlerApi.RESULT_SUCCESS -> {
                    val contentJSON = JSONObject(content)
                    if (currentBatchIndex.element == 0) {
                        // Only the first response supplies the total, and later batches keep that
                        // value.
                        totalStockCount.element = contentJSON.getInt("total_stock_count")
                    }

                    val responseJSONArray = contentJSON.getJSONArray("response")

                    for (i in 0 until responseJSONArray.length()) {
                        val stockItemJSON = responseJSONArray.getJSONObject(i)
                        val stockItem = StockItem()

                        stockItem.id = stockItemJSON.getString("id")
                        stockItem.code = stockItemJSON.getString("code")
                        stockItem.name = stockItemJSON.getString("name")
                        stockItem.baseUOM = stockItemJSON.getString("base_uom")
                        stockItem.baseUnitPrice = stockItemJSON.getString("base_unit_price")
                        // Every item gets a PC unit with rate 1.0 before the server-supplied
                        // units.
                        stockItem.uomList.add(UOM("PC", "1.0"))
                        val uomJSONArray = stockItemJSON.getJSONArray("uoms")

                        for (j in 0 until uomJSONArray.length()) {
                            val uomJSON = uomJSONArray.getJSONObject(j)
                            stockItem.uomList.add(UOM(uomJSON.getString("code"), uomJSON.getString("rate")))
                        }

                        stockItem.createSQLite(handlerSQLite)
                    }

                    currentBatchIndex.element++

                    if ((currentBatchIndex.element * batchSize) >= totalStockCount.element) {
                        callBack()
                    }
                    true
                }
                HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                    handlerAlert.setToast(content)
                    return@withContext false
                }
                HandlerApi.RESULT_EXPIRED -> {
                    val sessionJSON = JSONObject(content).getJSONObject("session")
                    val sessionMessage = sessionJSON.getString("message")
                    handlerAlert.setToast(sessionMessage)
                    if (this@retrieveStockBatches is ActivityMain) {
                        this@retrieveStockBatches.sessionExpired()
                    } else {
                        this@retrieveStockBatches.logout(true)
                    }
                    return@withContext false
                }
                else -> true
            }
        }
        if (!keepFetching) return
    }
}

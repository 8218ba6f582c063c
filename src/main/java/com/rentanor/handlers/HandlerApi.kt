/*
 * Sends JSON POST requests to a URL built from two string resources plus an endpoint, and reports
 * each outcome as a result code paired with text. httpPost checks connectivity through
 * isNetworkConnected first, then writes the body and reads the reply only on HTTP 200. A reply
 * whose session status is "NO" is flagged as expired, and every failure becomes a code and a
 * message rather than an exception.
 */
package com.rentanor.handlers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentanor.R
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class HandlerApi(var ctx: Context) {

    /**
     * Result codes returned as the first value of httpPost's pair; all failure codes are negative.
     */
    companion object {
        const val RESULT_ERROR = -1
        const val RESULT_EXPIRED = -2
        const val RESULT_NO_NETWORK = -3
        const val RESULT_SUCCESS = 1
    }

    /**
     * Blocks until the exchange ends; the second value is the raw body on success or expiry,
     * otherwise a short error message.
     */
    fun httpPost(endPoint: String, postData: JSONObject): Pair<Int, String> {
        val connectionError = "Connection Error"
        val serverUrl = ctx.resources.getString(R.string.server_url) +
                ctx.resources.getString(R.string.server_api)+ endPoint
        Log.d("Data", "Hitting $serverUrl")
        Log.d("Data", "Post Data: $postData")

        if (isNetworkConnected()) {
            try {
                val url = URL(serverUrl)
                val urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                    readTimeout = 30000
                    doOutput = true
                    doInput = true
                }

                // The body must be fully written and closed before responseCode is read, because
                // reading it completes the request.
                OutputStreamWriter(urlConnection.outputStream, "utf-8").apply {
                    write(postData.toString())
                    flush()
                    close()
                }

                Log.d("Data", "Response: ${urlConnection.responseCode}")

                return if (urlConnection.responseCode == 200) {
                    try {
                        val stream = DataInputStream(urlConnection.inputStream)
                        val response = BufferedReader(InputStreamReader(stream)).use {
                            it.readText()
                        }

                        urlConnection.disconnect()
                        stream.close()

                        Log.d("Data", response)

                        // A body that is not a JSON object throws here and becomes "Read Data
                        // Error". For {"session":{"status":"NO"}} the result is RESULT_EXPIRED; a
                        // body without a session key counts as success.
                        val jsonObj = JSONObject(response)
                        if(jsonObj.has("session")){
                            val sessionJsonObj = jsonObj.getJSONObject("session")
                            // getString throws when session has no status, which is also reported
                            // as a read error.
                            val sessionValid = sessionJsonObj.getString("status")
                            if(sessionValid == "NO"){
                                return Pair(RESULT_EXPIRED, response)
                            }
                        }

                        Pair(RESULT_SUCCESS, response)
                    } catch (e: Exception) {
                        Log.d("Data", "Exception 1")
                        e.printStackTrace()
                        Pair(RESULT_ERROR, "Read Data Error")
                    }
                } else {
                    Log.d("Data", connectionError)
                    Pair(RESULT_ERROR, connectionError)
                }
            } catch (e: Exception) {
                Log.d("Data", "Exception 2")
                e.printStackTrace()
                // Timeouts, bad URLs and I/O failures land here; only an unreachable route keeps
                // the connection message.
                return Pair(RESULT_ERROR, if (e is NoRouteToHostException) connectionError else "Unexpected Error")
            }
        } else {
            return Pair(RESULT_NO_NETWORK, "No Network Detected")
        }
    }

    /**
     * Only Wi-Fi, cellular or VPN transport counts as connected; no active network, no
     * capabilities or any other transport returns false, so httpPost answers RESULT_NO_NETWORK.
     */
    fun isNetworkConnected(): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = cm.activeNetwork ?: return false
        val networkCapabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
            else -> false
        }
    }

    /**
     * Gson parses the array's JSON text with a parameterized type, so it builds an ArrayList of
     * String.
     */
    fun convertJSONArrayToArrayList(jsonArray: JSONArray): ArrayList<String> {
        val type = TypeToken.getParameterized(ArrayList::class.java, String::class.java).type
        val jsonString = jsonArray.toString()
        val list: ArrayList<String> = Gson().fromJson(jsonString, type)
        return list
    }
}

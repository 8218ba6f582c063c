/*
 * Small helpers bound to one Context: hiding and showing the soft keyboard, checking whether
 * location is available, hashing a string to MD5 hex, and drawing random numbers or letters as
 * strings.
 */
package com.rentanor.handlers

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class HandlerUtilities(var ctx: Context) {

    fun hideKeyboard(view: View) {
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }

    /**
     * Runs 100 ms later on the main looper, which requests focus first and then asks the input
     * method to show the keyboard for that view.
     */
    fun showKeyboard(view: View) {
        Handler(Looper.getMainLooper()).postDelayed({
            view.requestFocus()
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }, 100)


    }

    fun isLocationEnabled(): Boolean {
        val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True if either the GPS provider or the network provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }


    fun md5(s: String) = try {
        // Create MD5 Hash
        val digest = MessageDigest.getInstance("MD5")

        digest.update(s.toByteArray())
        val messageDigest = digest.digest()

        val hexString = StringBuilder()
        for (aMessageDigest in messageDigest) {
            // Masking turns a negative byte into 0..255, and padding keeps two digits, e.g. byte
            // -1 gives "ff" and byte 10 gives "0a", so the result is 32 hex characters.
            var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
            while (h.length < 2)
                h = "0$h"
            hexString.append(h)
        }
        hexString.toString()
    } catch (e: NoSuchAlgorithmException) {
        // Returns an empty string if MD5 is unavailable.
        e.printStackTrace()
        ""
    }


    /**
     * Both ends are inclusive; if startRange exceeds endRange the range is empty and random
     * throws.
     */
    fun randomNumber(startRange: Int, endRange: Int): String = (startRange..endRange).random().toString()

    /**
     * Picks one of the 52 ASCII letters.
     */
    fun randomCharacter(): String = (('a'..'z') + ('A'..'Z')).random().toString()

}

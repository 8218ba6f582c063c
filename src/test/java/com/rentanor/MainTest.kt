/*
 * Signs in through AppDriver.startMain() and checks that the main screen opens with Dashboard as
 * its action bar title and the signed-in user's full name in navigation drawer header view 0.
 */
package com.rentanor

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @Test
    fun loginOpensMainWithDashboardAndUserInHeader() {
        val main = AppDriver.startMain()
        assertEquals("Dashboard", main.supportActionBar!!.title)
        val header = main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigation_view).getHeaderView(0)
        assertEquals("Alice Tan", header.findViewById<TextView>(R.id.profile_name).text)
    }
}

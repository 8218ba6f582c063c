package com.rentanor

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import com.google.android.material.navigation.NavigationView
import com.rentanor.AppDriver.idleFor
import com.rentanor.AppDriver.idleUntil
import com.rentanor.login.activities.ActivityLogin
import com.rentanor.main.activities.ActivityMain
import com.rentanor.main.activities.BaseActivity
import com.rentanor.splash.activities.ActivitySplash
import com.rentanor.views.MaterialEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The rules and error paths jobs 1 to 8 rest on: login checks, expired sessions, no network, update check. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /** The main screen as AppDriver starts it, with the activities it asked for so far set aside. */
    private fun startMain() = AppDriver.startMain().also { shadowOf(it).clearNextStartedActivities() }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun reopenDashboard(main: ActivityMain) {
        val menu = main.findViewById<NavigationView>(R.id.navigation_view).menu
        menu.performIdentifierAction(R.id.settings, 0)
        idleFor(400)
        shadowOf(main).clearNextStartedActivities()
        ShadowToast.reset()
        menu.performIdentifierAction(R.id.dashboard, 0)
        idleFor(400)
        idleUntil { toast() != null }
    }

    /** Takes the network away (no transport) while [block] runs. */
    private fun withoutNetwork(block: () -> Unit) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        try { block() } finally { shadowOf(cm).setNetworkCapabilities(network, capabilities) }
    }

    @Test
    fun loginRefusesEmptyFieldsAndWrongPassword() {
        val empty = AppDriver.signIn("", "")
        assertEquals("Please enter your username", empty.findViewById<MaterialEditText>(R.id.username).error)
        assertEquals("Please enter your password", empty.findViewById<MaterialEditText>(R.id.password).error)
        assertNull(toast())
        assertNull(shadowOf(empty).peekNextStartedActivity())

        val wrong = AppDriver.signIn("alice", "wrong")
        assertEquals("Login failed, Invalid user name or password", toast())
        assertEquals("", wrong.findViewById<MaterialEditText>(R.id.password).text)
        assertNull(shadowOf(wrong).peekNextStartedActivity())
    }

    @Test
    fun splashWithoutNetworkShowsMessageAndExpiredTokenLeadsToLogin() {
        startMain()
        withoutNetwork {
            val offline = AppDriver.splash()
            assertEquals("No Network Detected", toast())
            assertNull(shadowOf(offline).peekNextStartedActivity())
        }
        AppDriver.backend.expire("alice")
        val expired = AppDriver.splash()
        assertEquals("Your session has expired. Please log in again.", toast())
        assertEquals("", expired.getFromPreference("session_token"))
        AppDriver.follow(expired, ActivityLogin::class.java)
    }

    @Test
    fun mainScreenShowsFailuresAndLeavesForLoginOnExpiry() {
        val main = startMain()
        withoutNetwork { reopenDashboard(main) }
        assertEquals("No Network Detected", toast())
        assertNull(shadowOf(main).peekNextStartedActivity())

        AppDriver.backend.expire("alice")
        reopenDashboard(main)
        assertEquals("Your session has expired. Please log in again.", toast())
        AppDriver.follow(main, ActivityLogin::class.java)

        val again = startMain()
        again.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById<View>(R.id.profile_image).performClick()
        AppDriver.backend.expire("alice")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.updateAppButton).performClick()
        idleUntil { shadowOf(again).peekNextStartedActivity()?.component?.className == ActivityLogin::class.java.name }
        assertEquals("", (again as BaseActivity).getFromPreference("session_token"))
        AppDriver.follow(again, ActivityLogin::class.java)
    }
}

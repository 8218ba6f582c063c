/*
 * Checks the failure paths under the core screens: refused logins, a lost network, a session the
 * backend expires, a recreated main screen, the permission and file-access dialogs, and a download
 * whose server stops. Tests sign in through AppDriver, change the network shadow or the backend,
 * and redo a step. They then check the toast, the stored session token and which activity was
 * started.
 */
package com.rentanor

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.os.Process
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The rules and error paths jobs 1 to 8 rest on: login checks, expired sessions, no network, update check. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /** The main screen as AppDriver starts it, with the activities it asked for so far set aside. */
    private fun startMain() = AppDriver.startMain().also { shadowOf(it).clearNextStartedActivities() }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Going to settings and back to the dashboard makes the dashboard load again. Started
     * activities and toasts are cleared in between, so only what that load does is seen. The wait
     * of up to 10 seconds for a toast does not fail on its own.
     */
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
        // Swaps the active network's capabilities for an empty set, then restores the saved ones
        // in finally even if the block throws.
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        try { block() } finally { shadowOf(cm).setNetworkCapabilities(network, capabilities) }
    }

    @Test
    fun loginRefusesEmptyFieldsAndWrongPassword() {
        // Empty fields are refused on the screen itself: both fields show their error, no toast
        // appears and nothing is started.
        val empty = AppDriver.signIn("", "")
        assertEquals("Please enter your username", empty.findViewById<MaterialEditText>(R.id.username).error)
        assertEquals("Please enter your password", empty.findViewById<MaterialEditText>(R.id.password).error)
        assertNull(toast())
        assertNull(shadowOf(empty).peekNextStartedActivity())

        // A wrong password gives this toast, trailing space included, clears the password field
        // and starts nothing.
        val wrong = AppDriver.signIn("alice", "wrong")
        assertEquals("Invalid user name or password ", toast())
        assertEquals("", wrong.findViewById<MaterialEditText>(R.id.password).text)
        assertNull(shadowOf(wrong).peekNextStartedActivity())
    }

    @Test
    fun splashWithoutNetworkShowsMessageAndExpiredTokenLeadsToLogin() {
        // Signing in first stores a token, so the later splash runs have one to check.
        startMain()
        withoutNetwork {
            val offline = AppDriver.splash()
            assertEquals("No Network Detected", toast())
            assertNull(shadowOf(offline).peekNextStartedActivity())
        }
        // Once the backend expires the user's session, the splash must show the expiry message,
        // clear the stored token and start the login screen.
        AppDriver.backend.expire("alice")
        val expired = AppDriver.splash()
        assertEquals("Your session has expired. Please log in again.", toast())
        assertEquals("", expired.getFromPreference("session_token"))
        AppDriver.follow(expired, ActivityLogin::class.java)
    }

    @Test
    fun mainScreenShowsFailuresAndLeavesForLoginOnExpiry() {
        val main = startMain()
        // Reloading the dashboard offline shows the network message and keeps the main screen
        // where it is.
        withoutNetwork { reopenDashboard(main) }
        assertEquals("No Network Detected", toast())
        assertNull(shadowOf(main).peekNextStartedActivity())

        AppDriver.backend.expire("alice")
        reopenDashboard(main)
        assertEquals("Your session has expired. Please log in again.", toast())
        AppDriver.follow(main, ActivityLogin::class.java)

        // The session is expired only after the update dialog is open. That makes the update
        // button's request the one that meets the expiry, and it must lead to login with the token
        // cleared.
        val again = startMain()
        again.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById<View>(R.id.profile_image).performClick()
        AppDriver.backend.expire("alice")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.updateAppButton).performClick()
        idleUntil { shadowOf(again).peekNextStartedActivity()?.component?.className == ActivityLogin::class.java.name }
        assertEquals("", (again as BaseActivity).getFromPreference("session_token"))
        AppDriver.follow(again, ActivityLogin::class.java)
    }

    @Test
    fun recreatedMainScreenLoadsAgain() {
        // Saving and restoring the state of a started main screen must give a screen that finishes
        // loading again.
        val again = AppDriver.recreate(AppDriver.startMain())
        assertTrue(idleUntil { again.isReady })
    }

    @Test
    fun permissionsGrantedInSettingsLeadToFileAccessThenAServerGoneIsADownloadError() {
        val main = startMain()
        val app = RuntimeEnvironment.getApplication()
        // All-files access is left denied through its app op while the listed runtime permissions
        // are granted, so the file-access request is what remains.
        ShadowEnvironment.addExternalDir("sdcard")
        app.getSystemService(AppOpsManager::class.java).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // A denied camera result with request code 1 makes the activity show a dialog. Its
        // positive button starts an activity for result, and answering that with RESULT_OK leads
        // to the file-access dialog checked next.
        main.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(100)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val fileAccess = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Please enable file access permission for app update", fileAccess.findViewById<TextView>(android.R.id.message)!!.text.toString())
        fileAccess.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(100)
        // The dialog's positive button must open the system screen for granting this app all-files
        // access.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(main).nextStartedActivityForResult.intent.action)

        main.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById<View>(R.id.profile_image).performClick()
        val update = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.updateAppButton)
        // The server goes away once the newer version is known, before the download's probe.
        update.doAfterTextChanged { if (it.toString() == "Downloading....") AppDriver.backend.stop() }
        update.performClick()
        try {
            // The download must fail with a ConnectException toast. The backend is started again
            // in finally, so later tests find it running.
            assertTrue(idleUntil { toast()?.startsWith("java.net.ConnectException") == true })
        } finally { AppDriver.backend.start() }
    }
}

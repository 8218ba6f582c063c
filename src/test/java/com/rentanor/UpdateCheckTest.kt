package com.rentanor

import android.view.View
import android.widget.Button
import com.google.android.material.navigation.NavigationView
import com.rentanor.AppDriver.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 8's other branch: the update check on the latest version shows the server's message. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    private fun startMain() = AppDriver.startMain().also { shadowOf(it).clearNextStartedActivities() }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun updateCheckOnLatestVersionShowsServerMessage() {
        AppDriver.backend.seed.latestVersion = "1.0.0"
        try {
            val main = startMain()
            main.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById<View>(R.id.profile_image).performClick()
            val button = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.updateAppButton)
            button.performClick()
            assertTrue(toast(), idleUntil { button.visibility == View.VISIBLE })
            assertEquals("You are using the latest version (1.0.0)", button.text.toString())
            assertEquals(false, button.isEnabled)
        } finally {
            AppDriver.backend.seed.latestVersion = "2.0.0"
        }
    }
}

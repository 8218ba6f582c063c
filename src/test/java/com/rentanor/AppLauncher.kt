package com.rentanor

import android.app.Activity
import com.rentanor.splash.activities.ActivitySplash
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric, against the backend stand-in: the manifest's launcher
 * activity, then each activity it starts, printing the screen reached and the texts it shows.
 * Run: mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * With -Duser=NAME -Dpassword=PASSWORD it signs in on the login screen and shows the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        AppDriver.backend
        val user = System.getProperty("user")
        if (user != null) {
            val main = AppDriver.startMain(user, System.getProperty("password") ?: "")
            return show(main)
        }
        var activity: Activity = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        show(activity)
        AppDriver.idleFor(3000)
        while (true) {
            AppDriver.idleUntil(3000) { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val next = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(next, intent).setup().get()
            AppDriver.idleUntil(1000)
            show(activity)
        }
    }

    private fun show(activity: Activity) {
        println("Screen: ${activity.javaClass.simpleName}")
        AppDriver.texts(activity.window.decorView).forEach { println("  $it") }
    }
}

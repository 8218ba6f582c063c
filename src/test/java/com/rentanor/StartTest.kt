/*
 * Starts the splash screen on a fresh start and lets 3000 ms of looper time pass. It then follows
 * to the login screen and checks that its view tree shows Sign In.
 */
package com.rentanor

import com.rentanor.login.activities.ActivityLogin
import com.rentanor.splash.activities.ActivitySplash
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashWithoutTokenShowsLoginAfterItsDelay() {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        AppDriver.idleFor(3000)
        val login = AppDriver.follow(splash, ActivityLogin::class.java)
        assertTrue(AppDriver.texts(login.window.decorView).contains("Sign In"))
    }
}

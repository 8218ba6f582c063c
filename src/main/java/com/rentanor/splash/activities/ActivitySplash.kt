package com.rentanor.splash.activities

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.rentanor.R
import com.rentanor.handlers.HandlerApi
import com.rentanor.login.activities.ActivityLogin
import com.rentanor.main.activities.ActivityMain
import com.rentanor.main.activities.BaseActivity
import com.rentanor.profiles.User
import com.rentanor.views.ShimmerImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ActivitySplash : BaseActivity() {

    private lateinit var appLogo: ShimmerImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        appLogo = findViewById(R.id.app_logo)

        // Fill empty preferences with defaults
        if (getFromPreference("paper_size").isEmpty()) {
            writeToPreference("paper_size", "58MM")
        }
        if (getFromPreference("document_printing").isEmpty()) {
            writeToPreference("document_printing", "YES")
        }

        // checkSession runs only after the 3000 ms splash delay, letting the logo animation play
        // first.
        handler.postDelayed({ checkSession() }, SPLASH_TIME_OUT)
    }

    override fun onStop() {
        super.onStop()
        // Stops the shimmer once the screen is no longer visible.
        appLogo.stopAnimation()
    }

    private fun checkSession() {
        // Get session token from app preferences
        val sessionToken = getFromPreference(getString(R.string.session_token))

        // If there's no session token
        if (sessionToken.isEmpty()) {
            navigateToClass(ActivityLogin::class.java)
        } else {
            // Send request to check session
            requestSession(sessionToken)
        }
    }

    private fun navigateToClass(clazz: Class<*>) {
        // Start new activity
        val intent = Intent(this, clazz)
        // The logo is the shared element, so the next screen must use the same transition name for
        // the animation to match.
        val options = ActivityOptions.makeSceneTransitionAnimation(this, appLogo, getString(R.string.logo_shared_element_name))
        startActivity(intent, options.toBundle())

        // Remove last activity from stack
        finish()
    }

    // Method to request session
    private fun requestSession (sessionToken: String) {
        // Prepare data with user name and session token
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", sessionToken)

        // Response variables
        var result = HandlerApi.RESULT_ERROR
        // Stays empty if the request never completes, so the toast for -1 may show an empty
        // message.
        var content = ""

        // Send post request to server (sessions with token) and read its response
        lifecycleScope.launch(Dispatchers.IO) {
            val response = handlerApi.httpPost("session.php", postData)
            // Both variables are only read in invokeOnCompletion, which runs after the IO block
            // ends, so the handler sees the final values.
            result = response.first
            content = response.second
        }.invokeOnCompletion {
            // When complete, handle the response on the UI thread
            runOnUiThread {
                // Any result other than -3, -2, -1 or 1 leaves the splash screen open with no
                // navigation.
                when (result) {
                    // If error, show alert
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                    // If Failed retrieve session response
                    HandlerApi.RESULT_EXPIRED -> {
                        // Get the message and show it in a alert
                        val message = JSONObject(content).getJSONObject("session").getString("message")
                        handlerAlert.setToast(message)

                        // Empty session token and back to LoginActivity
                        writeToPreference(getString(R.string.session_token), "")
                        navigateToClass(ActivityLogin::class.java)
                    }
                    //  Navigate to main activity if correct
                    HandlerApi.RESULT_SUCCESS -> navigateToClass(ActivityMain::class.java)
                }
            }
        }
    }

    companion object {
        private const val SPLASH_TIME_OUT = 3000L
    }

}

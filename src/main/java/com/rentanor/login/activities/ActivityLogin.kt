/*
 * Collects a username and password, checks that both are filled in, and posts them to a login
 * endpoint off the main thread. A successful reply saves the user and session token and then opens
 * the main screen with a shared logo transition. Keyboard actions chain the username field to the
 * password field and then to a sign-in click, which clears focus and validates before any request
 * is sent. While the request runs, the button is disabled and progress is shown. The completion
 * handler reads the status and response captured from the IO coroutine, parses the reply on the UI
 * thread, shows a toast, and then either navigates or clears the password.
 */
package com.rentanor.login.activities

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.transition.Transition
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.rentanor.R
import com.rentanor.handlers.HandlerApi
import com.rentanor.main.activities.ActivityMain
import com.rentanor.main.activities.BaseActivity
import com.rentanor.profiles.User
import com.rentanor.views.MaterialEditText
import com.rentanor.views.ShimmerImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ActivityLogin : BaseActivity() {

    /**
     * All views are bound in onCreate after setContentView; touching any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var progressFrame: FrameLayout
    private lateinit var appLogo: ShimmerImageView
    private lateinit var titleText: TextView
    private lateinit var loginCardView: MaterialCardView
    private lateinit var usernameText: MaterialEditText
    private lateinit var passwordText: MaterialEditText
    private lateinit var signInButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        progressFrame = findViewById(R.id.progress_frame)
        appLogo = findViewById(R.id.app_logo)
        titleText = findViewById(R.id.title)
        loginCardView = findViewById(R.id.login_card)
        usernameText = findViewById(R.id.username)
        passwordText = findViewById(R.id.password)
        signInButton = findViewById(R.id.sign_in_button)

        // on keyboard next event
        usernameText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Returning true consumes the action, so the keyboard's default handling of Next
                // is not applied as well.
                passwordText.focus()

                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        // on keyboard done event
        passwordText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Routing Done through performClick makes keyboard and button submission take one
                // path, including the focus clearing.
                signInButton.performClick()

                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        // when sign in button is clicked
        signInButton.setOnClickListener {
            it.rootView.clearFocus()

            login()
        }

        // Attached in onCreate so the listener is in place when the shared-element enter
        // transition starts and can fade in the title and card.
        addTransitionListener()
    }

    // on transition
    private fun addTransitionListener() {
        window.sharedElementEnterTransition.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {
                // fade in title text
                titleText.fadeIn()

                // fade in login card
                loginCardView.fadeIn()
            }

            override fun onTransitionEnd(transition: Transition) {
                // Detaching the listener once the transition ends or is cancelled means the fades
                // play only for this entry.
                transition.removeListener(this)
            }

            override fun onTransitionCancel(transition: Transition) {
                transition.removeListener(this)
            }

            override fun onTransitionPause(transition: Transition) {
            }

            override fun onTransitionResume(transition: Transition) {
            }
        })
    }

    // login validation
    private fun login() {
        // Both checks run even when the first fails, so every empty field gets its own error at
        // once; with both empty, two errors are set and no request is sent.
        var loginAllowed = true

        if (usernameText.text.isEmpty()) {
            usernameText.error = "Please enter your username"

            loginAllowed = false
        }

        if (passwordText.text.isEmpty()) {
            passwordText.error = "Please enter your password"

            loginAllowed = false
        }

        if (loginAllowed) {
            requestLogin()
        }
    }

    // fade in view
    fun View.fadeIn(durationMillis: Long = 300) {
        // fillAfter keeps the view at full alpha after the 300 ms default animation ends.
        val alphaAnimation = AlphaAnimation(0f, 1f).apply {
            duration = durationMillis
            fillAfter = true
        }
        this@fadeIn.startAnimation(alphaAnimation)
    }

    // navigate to main
    private fun navigateToMain() {
        val intent = Intent(this, ActivityMain::class.java)

        // make scene transition animation
        val optionsCompat =
            ActivityOptions.makeSceneTransitionAnimation(
                this,
                appLogo,
                getString(R.string.logo_shared_element_name)
            )
        startActivity(intent, optionsCompat.toBundle())
        // Finishing removes this screen from the back stack, so Back from the main screen does not
        // return to login.
        finish()
    }

    // make login server request
    private fun requestLogin() {
        // disable button
        signInButton.isEnabled = false

        // show progress bar
        loading(true)

        val postData = JSONObject()

        postData.put("user_name", usernameText.text)
        // The password is put in the request as the result of md5, while the username is sent as
        // typed.
        postData.put("password", handlerUtilities.md5(passwordText.text))

        // These defaults mean that if the coroutine ends without assigning them, the completion
        // handler takes the error branch with an empty message.
        var status = HandlerApi.RESULT_ERROR
        var response = ""

        // lifecycleScope ties the request to this activity, and the IO dispatcher keeps the
        // network call off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost("login.php", postData)

            status = result.first
            response = result.second
        }.invokeOnCompletion {
            var userMessage = ""

            runOnUiThread {
                when (status) {
                    // For these statuses the response is shown to the user as is.
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                        userMessage = response
                    }

                    HandlerApi.RESULT_EXPIRED -> {
                        // An expired reply must hold session and response objects, each with a
                        // message; the toast joins them, so "A" and "B" give "A, B".
                        val jsonData = JSONObject(response)
                        val jsonSession = jsonData.getJSONObject("session")
                        val jsonResponse = jsonData.getJSONObject("response")

                        userMessage = jsonSession.getString("message") + ", " +
                                jsonResponse.getString("message")
                    }

                    HandlerApi.RESULT_SUCCESS -> {
                        val jsonData = JSONObject(response)
                        val jsonResponse = jsonData.getJSONObject("response")
                        val loginStatus = jsonResponse.getString("status")
                        val loginMessage = jsonResponse.getString("message")
                        val userName = jsonResponse.getString("full_name")

                        // For example, message "Welcome" and full_name "Guest" produce the toast
                        // "Welcome Guest", even when the login is refused.
                        userMessage = "$loginMessage $userName"

                        // Only a status of "YES" stores the user and token; any other value falls
                        // to the else branch.
                        if (loginStatus == "YES") {
                            val sessionToken = jsonResponse.getString("session_token")
                            val user = User()
                            user.id = jsonResponse.getString("user_id")
                            user.username = jsonResponse.getString("user_name")
                            user.name = userName

                            // The user object is written under the file name "user", and the token
                            // under a preference key taken from a string resource.
                            handlerFiles.writeFile("user", user)
                            writeToPreference(getString(R.string.session_token), sessionToken)
                        } else {
                            // a refused login stays on this screen
                            status = 0
                        }
                    }
                }

                // show user message
                handlerAlert.setToast(userMessage)

                // enable button
                signInButton.isEnabled = true

                // hide progress bar
                loading(false)

                // transition to main screen
                // otherwise clear password
                when (status) {
                    // Only a success status that is still intact navigates. A refused login was
                    // set to 0 above, so it lands in else with the error, no-network and expired
                    // cases, and the password is cleared.
                    HandlerApi.RESULT_SUCCESS -> navigateToMain()

                    else -> passwordText.text = ""
                }
            }
        }
    }
}

/*
 * Gives subclasses ready access to the host activity's helper objects. In onCreate it casts the
 * host to BaseActivity, copies that activity's handler properties and its Handler into lateinit
 * fields, and stores this fragment's child FragmentManager. Reading any of these fields before
 * onCreate has run throws, because they are lateinit.
 */
package com.rentanor.main.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.rentanor.handlers.HandlerAlert
import com.rentanor.handlers.HandlerApi
import com.rentanor.handlers.HandlerDateTime
import com.rentanor.handlers.HandlerFiles
import com.rentanor.handlers.HandlerPermission
import com.rentanor.handlers.HandlerSQLite
import com.rentanor.handlers.HandlerUtilities
import com.rentanor.main.activities.ActivityMain
import com.rentanor.main.activities.BaseActivity

@Suppress("DEPRECATION")
open class BaseFragment: Fragment() {

    lateinit var ctx: Context
    lateinit var activity: BaseActivity
    lateinit var handlerAlert: HandlerAlert
    lateinit var handlerUtilities: HandlerUtilities
    lateinit var handlerPermission: HandlerPermission
    lateinit var handlerFiles: HandlerFiles
    lateinit var handlerApi: HandlerApi
    lateinit var handlerSQlite: HandlerSQLite
    @RequiresApi(Build.VERSION_CODES.O) lateinit var handlerDateTime: HandlerDateTime

    lateinit var fm: FragmentManager
    lateinit var handler: Handler

    /**
     * The fields are filled here rather than in the constructor because the context and host
     * activity exist only once the fragment is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ctx = requireContext()

        // Throws ClassCastException when the fragment is hosted by an activity that does not
        // extend BaseActivity.
        activity = (requireActivity() as BaseActivity)
        handlerAlert = activity.handlerAlert
        handlerUtilities = activity.handlerUtilities
        handlerPermission = activity.handlerPermission
        handlerDateTime = activity.handlerDateTime
        handlerFiles = activity.handlerFiles
        handlerApi = activity.handlerApi
        handlerSQlite = activity.handlerSQLite

        // Child manager, so transactions made through fm place fragments inside this fragment, not
        // in the activity.
        fm = childFragmentManager
        handler = activity.handler

        // Clears any loading indicator left by the previous screen, on the main screen only.
        if (activity is ActivityMain) {
            activity.loading(false)
        }
    }

}

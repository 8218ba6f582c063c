/*
 * Shows brief messages to the user: a short toast through the context, or an indefinite snackbar
 * styled with the activity's colours and anchored above a given view.
 */
package com.rentanor.handlers

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.rentanor.R

class HandlerAlert(
    var ctx: Context,
    var activity: Activity
) {
    fun setToast(textToDisplay: String) {
        Toast.makeText(ctx, textToDisplay, Toast.LENGTH_SHORT).show()
    }

    // Function to show a snackbar
    fun setSnackbar(
        parentView: View,
        anchorView: View,
        textToDisplay: String,
        listener: View.OnClickListener? = null): Snackbar {
        val snackbar = Snackbar.make(parentView, textToDisplay, Snackbar.LENGTH_INDEFINITE)
        snackbar.setBackgroundTint(activity.getColor(R.color.white))
        snackbar.setActionTextColor(activity.getColor(com.google.android.material.R.color.design_default_color_error))
        snackbar.setTextColor(activity.getColor(R.color.black))
        // Anchoring lifts the snackbar above anchorView instead of placing it at the bottom of
        // parentView.
        snackbar.anchorView = anchorView
        // With no listener, the CLOSE action dismisses the snackbar, which LENGTH_INDEFINITE would
        // otherwise leave on screen. It is returned so callers can also dismiss it later.
        snackbar.setAction("CLOSE", listener ?: View.OnClickListener { snackbar.dismiss() })
        snackbar.show()
        return snackbar
    }
}

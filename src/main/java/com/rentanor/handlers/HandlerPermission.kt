/*
 * Checks and requests runtime permissions and the two special settings-based grants, install from
 * unknown sources and all-files access. Runtime requests go through ActivityCompat, so the user's
 * answer comes back later through the activity's onRequestPermissionsResult and not through these
 * methods. The special grants are opened as settings screens through a caller-supplied
 * ActivityResultLauncher, and the caller re-checks them with the matching check method once the
 * launcher returns. Both checks report true below the API level where the setting exists.
 */
package com.rentanor.handlers

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import com.rentanor.main.activities.BaseActivity

class HandlerPermission(var ctx: BaseActivity, var activity: BaseActivity) {

    /**
     * Collects every permission in the fixed set that is not yet granted and asks for all of them
     * in one dialog. Returns false whenever a request was made, so true means that nothing was
     * missing at the time of the call.
     */
    fun getAllNeededPermission(): Boolean {
        val listPermissionNeeded = arrayListOf<String>()

        if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.BLUETOOTH)
        }

        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.CAMERA)
        }

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE)
        }

        if (activity.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.INTERNET)
        }

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (listPermissionNeeded.isNotEmpty()) {
            // Request code 1 is the value the activity must match in onRequestPermissionsResult to
            // recognise this batch.
            ActivityCompat.requestPermissions(activity, listPermissionNeeded.toTypedArray(), 1)
            return false
        } else {
            return true
        }
    }

    fun checkInstallPermission(): Boolean{
        // API 26 is where the per-app install-unknown-apps setting appears; earlier levels have no
        // per-app check, so true is returned.
        val canRequestPackageInstalls: Boolean = if (Build.VERSION.SDK_INT >= 26) {
            activity.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
        return canRequestPackageInstalls
    }

    /**
     * Opens the system settings page for this package only; on API levels below 26 nothing is
     * launched and the launcher never reports back.
     */
    fun requestInstallPermission(activityLauncher: ActivityResultLauncher<Intent>){
        if (Build.VERSION.SDK_INT >= 26) {
            val intent = Intent()
                .setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse(String.format("package:%s", activity.packageName)))
            activityLauncher.launch(intent)
            }
    }

    /**
     * True only when every listed permission is granted; an empty list also gives true.
     */
    fun checkPermissions(permissions: List<String>): Boolean {
        val missingPermissions = permissions.filter { permission ->
            ActivityCompat.checkSelfPermission(ctx,permission) != PackageManager.PERMISSION_GRANTED
        }
        if (missingPermissions.isEmpty()){
            return(true)
        }
        else{
            return(false)
        }
    }

    /**
     * Asks only for the permissions still missing, under the caller's requestCode. When all of
     * them are already granted, no dialog appears and no result callback follows.
     */
    fun grantPermissions(permissions: List<String>, requestCode: Int) {
        val permissionsToRequest = permissions.filter { permission ->
            ActivityCompat.checkSelfPermission(ctx,permission) != PackageManager.PERMISSION_GRANTED
        }
        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity,
                permissionsToRequest.toTypedArray(),
                requestCode
            )
        }
    }

    /**
     * API 30 and above are checked against all-files access, as the request below launches on 30
     * and above; lower levels report true.
     */
    fun checkFileAccessPermission(): Boolean{
        val canRequestFileManager: Boolean = if (Build.VERSION.SDK_INT < 30) {
           true
        } else {
            Environment.isExternalStorageManager()
        }
        return canRequestFileManager
    }

    /**
     * Opens the all-files-access settings page for this package on API 30 and above; below that
     * nothing is launched, which matches the check reporting true there.
     */
    fun requestFileAccessPermission(activityLauncher: ActivityResultLauncher<Intent>){
        if (Build.VERSION.SDK_INT >= 30) {
            val intent = Intent()
                .setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                .setData(Uri.parse(String.format("package:%s", activity.packageName)))
            activityLauncher.launch(intent)
        }
    }

}

/*
 * Downloads an APK update with the system DownloadManager, checks it and hands it to the platform
 * package installer. updateApp chains downloadApk into installApk. A HEAD probe on a background
 * coroutine must return HTTP 200 before the download is enqueued. A broadcast receiver then waits
 * for that download id, and only an APK whose package name and signing certificates match the
 * running app is passed on as a FileProvider content URI. An optional progress callback is fed by
 * polling the download row once a second on the main thread, and failures go to the ErrorListener
 * set through setErrorListener.
 */
package com.rentanor.handlers

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import com.rentanor.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HandlerUpdate(private val activity: Activity) {


    /**
     * Host-supplied hooks: updateLauncher is used in preference to startActivity to open the
     * installer, so the host receives the installer's result through its registered callback.
     */
    interface ErrorListener {
        val updateLauncher: ActivityResultLauncher<Intent>
        fun onDownloadError(exception: Exception)
        fun onInstallError(exception: Exception)
    }

    /**
     * Stays null until setErrorListener is called; every use goes through a safe call, so errors
     * raised before then are silently dropped.
     */
    private var errorListener: ErrorListener? = null

    fun setErrorListener(listener: ErrorListener) {
        errorListener = listener
    }


    /**
     * progress receives whole percentages up to 100 while the file downloads, and installApk is
     * called with the verified content URI once the download completes.
     */
    fun updateApp(apkUrl: String, progress: ((Int) -> Unit)? = null) {
        downloadApk(apkUrl, progress, ::installApk)
    }

    /**
     * The fixed name app_name + "_update.apk" in the public Downloads directory is also used by
     * downloadApk for the request destination and the completion check, so all three must agree. A
     * missing file is a no-op and the result of delete is ignored.
     */
    fun deleteApkFile() {
        Log.d("Test", "Deleting File")
        val downloadsDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val apkFile =
            File(downloadsDirectory, activity.getString(R.string.app_name) + "_update.apk")
        if (apkFile.exists()) {
            apkFile.delete()
        }
    }

    /**
     * Any earlier file is removed first, so the existence check after completion cannot pick up an
     * APK left over from a previous run.
     */
    fun downloadApk(url: String, progress: ((Int) -> Unit)? = null, callback: (Uri) -> Unit) {
        deleteApkFile()
        // The callback runs on the UI thread; any response code other than 200 is reported as a
        // download error without enqueuing anything.
        checkUrlValid(url) { isUrlValid ->
            if (isUrlValid) {
                val downloadManager =
                    activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val request = DownloadManager.Request(Uri.parse(url))
                    .setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        activity.getString(R.string.app_name) + "_update.apk"
                    )
                // The returned id ties the completion broadcast and the progress queries to this
                // request only.
                val downloadId = downloadManager.enqueue(request)

                // Completion broadcasts for other downloads are ignored by the id check; on a
                // match the receiver unregisters itself whether or not verification passes, so it
                // acts once per download.
                val onCompleteReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                            val completedDownloadId =
                                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                            if (completedDownloadId == downloadId) {
                                val downloadsDirectory =
                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                val apkFile =
                                    File(
                                        downloadsDirectory,
                                        activity.getString(R.string.app_name) + "_update.apk"
                                    )
                                // ACTION_DOWNLOAD_COMPLETE is also sent for failed downloads, so
                                // the file's existence plus the signature match decide between
                                // invoking the callback and reporting an error.
                                if (apkFile.exists() && isSignedLikeInstalledApp(apkFile)) {
                                    // The content URI lets the installer read a file it does not
                                    // own; installApk grants that read access with
                                    // FLAG_GRANT_READ_URI_PERMISSION.
                                    val apkUri = FileProvider.getUriForFile(
                                        activity,
                                        activity.getString(R.string.file_provider),
                                        apkFile
                                    )
                                    callback.invoke(apkUri)
                                } else {
                                    errorListener?.onDownloadError(java.lang.Exception("Download Update Error"))
                                }
                                activity.unregisterReceiver(this)
                            }
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                    activity.registerReceiver(
                        onCompleteReceiver,
                        IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    )
                } else {
                    activity.registerReceiver(
                        onCompleteReceiver,
                        IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    )
                }

                // Polling is set up only when a progress callback was given; completion handling
                // above does not depend on it.
                if (progress != null) {
                    // Posting to the main looper means progress is always called on the UI thread.
                    val handler = Handler(Looper.getMainLooper())
                    val updateProgressRunnable = object : Runnable {
                        override fun run() {
                            val query = DownloadManager.Query().setFilterById(downloadId)
                            var isDownloadFinished = false

                            // Each pass queries the row and stops on success, failure, a missing
                            // row or any exception; otherwise it polls again a second later.
                            if (!isDownloadFinished) {
                                try {
                                    val cursor = downloadManager.query(query)
                                    // An empty cursor means the download row no longer exists, so
                                    // polling stops.
                                    if (cursor.moveToFirst()) {
                                        val status =
                                            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                                        // Pending and paused statuses match no branch, so nothing
                                        // is reported and the row is polled again.
                                        when (status) {
                                            DownloadManager.STATUS_SUCCESSFUL -> {
                                                progress(100)
                                                isDownloadFinished = true
                                                handler.removeCallbacks(this)
                                            }

                                            DownloadManager.STATUS_FAILED -> {
                                                isDownloadFinished = true
                                                handler.removeCallbacks(this)
                                            }

                                            DownloadManager.STATUS_RUNNING -> {
                                                val total =
                                                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                                // The total size is -1 until the server reports it,
                                                // which is why progress is skipped then. For
                                                // example, 3,500,000 of 7,000,000 bytes gives
                                                // 350,000,000 / 7,000,000 = 50, computed in Long so
                                                // the multiplication comes before the truncating
                                                // division.
                                                if (total > 0) {
                                                    val downloaded =
                                                        cursor.getLong(cursor.getColumnIndexOrThrow(
                                                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                                                        ))
                                                    val progressPercentage =
                                                        (downloaded * 100 / total).toInt()
                                                    progress(progressPercentage)
                                                }
                                            }
                                        }
                                    } else {
                                        isDownloadFinished = true
                                    }
                                    cursor.close()
                                } catch (e: Exception) {
                                    isDownloadFinished = true
                                    handler.removeCallbacks(this)
                                }
                            }
                            // Reschedules the same runnable one second later until one of the
                            // stopping cases above is reached.
                            if (!isDownloadFinished) handler.postDelayed(this, 1000)
                        }
                    }
                    handler.post(updateProgressRunnable)
                }

            } else {
                errorListener?.onDownloadError(java.lang.Exception("Update File does not exists"))
            }
        }
    }

    /**
     * Opens the platform installer for the content URI; EXTRA_NOT_UNKNOWN_SOURCE is added, and any
     * exception thrown while building or launching the intent is passed to onInstallError.
     */
    fun installApk(apkUri: Uri) {
        Log.d("Test", apkUri.toString())
        try {
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                .setData(apkUri)
            // Uses the host's launcher when a listener is set, otherwise starts the installer
            // directly from the activity.
            errorListener?.updateLauncher?.launch(intent) ?: activity.startActivity(intent)
        } catch (e: java.lang.Exception) {
            errorListener?.onInstallError(e)
        }
    }

    /**
     * The archive is accepted only if it declares this app's package name and its certificates
     * match the installed app's. On API 28+, every signer must match when there are several; with
     * a single signer, any certificate in its rotation history may match, so an update signed with
     * a rotated key passes. Below API 28, the two sets of legacy signatures must be equal. Any
     * exception counts as a mismatch.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        val packageManager = activity.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archiveInfo = packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.GET_SIGNING_CERTIFICATES
                ) ?: return false
                if (archiveInfo.packageName != activity.packageName) return false
                val signingInfo = archiveInfo.signingInfo ?: return false
                val hasCert = { cert: android.content.pm.Signature ->
                    packageManager.hasSigningCertificate(
                        activity.packageName,
                        cert.toByteArray(),
                        PackageManager.CERT_INPUT_RAW_X509
                    )
                }
                if (signingInfo.hasMultipleSigners()) {
                    val signers = signingInfo.apkContentsSigners ?: return false
                    signers.isNotEmpty() && signers.all(hasCert)
                } else {
                    val history = signingInfo.signingCertificateHistory ?: return false
                    // hasSigningCertificate checks each raw X.509 certificate against what the
                    // installed package is signed with.
                    history.any(hasCert)
                }
            } else {
                val archiveInfo = packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.GET_SIGNATURES
                ) ?: return false
                if (archiveInfo.packageName != activity.packageName) return false
                // Converting to sets makes the comparison ignore order and duplicates, and an
                // empty archive set is rejected explicitly.
                val archiveSignatures = archiveInfo.signatures?.toSet() ?: return false
                val installedSignatures = packageManager.getPackageInfo(
                    activity.packageName,
                    PackageManager.GET_SIGNATURES
                ).signatures?.toSet() ?: return false
                archiveSignatures.isNotEmpty() && archiveSignatures == installedSignatures
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun checkUrlValid(url: String, callback: (Boolean) -> Unit) {
        // A probe that fails (no network, unknown host, malformed URL) is reported as a download error.
        CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, e -> activity.runOnUiThread { errorListener?.onDownloadError(Exception(e)) } }).launch {
            val httpURLConnection = withContext(Dispatchers.IO) {
                URL(url).openConnection()
            } as HttpURLConnection
            // HEAD returns only the status line and headers, so the file is checked without
            // downloading its body.
            httpURLConnection.requestMethod = "HEAD"
            // Reading responseCode is what actually sends the request; an exception here ends the
            // coroutine through the handler above.
            val responseCode = httpURLConnection.responseCode
            httpURLConnection.disconnect()
            activity.runOnUiThread {
                callback(responseCode == HttpURLConnection.HTTP_OK)
            }
        }
    }
}

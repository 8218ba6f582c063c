/*
 * Runs the main screen: a toolbar, a side drawer whose items swap fragments into one container,
 * and an account dialog that checks for app updates. At startup it reports the installed version
 * to the server right away. It then waits for the shared-element enter transition to end before it
 * loads profiles, shows the dashboard and marks the screen ready. The current section's title is
 * the shared key: it is the fragment tag, the toolbar text, and the value that picks the toolbar
 * action and which fragment gets a sync. Network calls run on the IO dispatcher, and their results
 * are handled on the UI thread once the coroutine completes.
 */
package com.rentanor.main.activities

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.transition.Transition
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.rentanor.R
import com.rentanor.enums.DocumentType
import com.rentanor.handlers.HandlerApi
import com.rentanor.handlers.HandlerUpdate
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.main.fragments.FragmentDashboard
import com.rentanor.main.fragments.FragmentSettings
import com.rentanor.modules.cash_customer.fragments.FragmentCustomer as FragmentCashCustomer
import com.rentanor.modules.cash_bill.fragments.FragmentDocumentList as FragmentCBDocument
import com.rentanor.modules.customer.fragments.FragmentCustomer
import com.rentanor.modules.invoice.fragments.FragmentDocumentList as FragmentINVDocument
import com.rentanor.modules.return_order.fragments.FragmentDocumentList
import com.rentanor.modules.route.fragments.FragmentRoute
import com.rentanor.modules.sales_order.fragments.FragmentDocumentList as FragmentSODocument
import com.rentanor.modules.stock_adj.fragments.FragmentDocumentList as FragmentSADocument
import com.rentanor.modules.stock_in.fragments.FragmentDocumentList as FragmentSIDocument
import com.rentanor.modules.stock_item.fragments.FragmentStockItems
import com.rentanor.modules.stock_out.fragments.FragmentDocumentList as FragmentSODocumentOut
import com.rentanor.modules.stock_trf.fragments.FragmentDocumentList as FragmentSTDocument
import com.rentanor.modules.temp_receipt.fragments.FragmentDocumentList as FragmentTRDocument
import com.rentanor.profiles.User
import com.rentanor.views.ShimmerImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ActivityMain: BaseActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var headerView: View
    private lateinit var progressFrame: FrameLayout
    /**
     * Id of the drawer item now shown. It starts at 0, so the first switch to the dashboard always
     * passes the equality check in switchFragment, and logout restores the drawer's checked state
     * to it.
     */
    private var previousCheckedItemId = 0
    /**
     * Title of the current section, which is also its fragment tag. It stays empty until the first
     * switch, so onCreateOptionsMenu hides the action button until then.
     */
    private var currentItemTag: String = ""

    private lateinit var user: User
    private lateinit var appLogo: ShimmerImageView
    /**
     * True for 2 seconds after a first Back press with the drawer closed. A second press inside
     * that window finishes the activity.
     */
    private var doubleBack: Boolean = false

    /**
     * Shared by the file-access, install-permission and app-settings requests. Whenever any of
     * those screens returns, the same callback runs again and asks for the next permission still
     * missing.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Intent>

    /**
     * Set only once profiles are retrieved and the dashboard is shown. Until then the toolbar's
     * navigation button does not open the drawer.
     */
    var isReady: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigation_view)
        headerView = navigationView.getHeaderView(0)
        appLogo = findViewById(R.id.app_logo)
        progressFrame = findViewById(R.id.progress_frame)

        setSupportActionBar(toolbar)

        // Loaded from the stored "user" file. It must be set here because initHeader and
        // showOptionsDialog read it without checking, and both can run only after onCreate.
        user = handlerFiles.readFile("user", User::class.java)

        val currAppVersion = getString(R.string.app_version)
        // Runs before any transition finishes. On success it leaves the loading indicator on,
        // which the transition callback turns on again anyway.
        updateAppVersion(currAppVersion)

        // Registered during onCreate because activity-result launchers must be registered before
        // the activity starts. The result itself is ignored.
        val updateLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
        handlerUpdate.setErrorListener(object: HandlerUpdate.ErrorListener {
            override val updateLauncher: ActivityResultLauncher<Intent>
                get() = updateLauncher

            override fun onDownloadError(e: Exception) {
                e.printStackTrace()
                handlerAlert.setToast("${e.message}")
            }

            override fun onInstallError(e: Exception) {
                e.printStackTrace()
                handlerAlert.setToast("${e.message}")
            }
        })

        // Order of checks after returning from settings: if the general permissions pass, file
        // access is asked first and install-unknown-apps second. Each dialog relaunches through
        // this same launcher, so the chain repeats until both are granted. The dialogs cannot be
        // cancelled.
        permissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (handlerPermission.getAllNeededPermission()) {
                if (!handlerPermission.checkFileAccessPermission()) {
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Permissions")
                        .setMessage("Please enable file access permission for app update")
                        .setPositiveButton("OK") { _, _ ->
                            handlerPermission.requestFileAccessPermission(permissionLauncher)
                        }.setCancelable(false).create().show()
                } else {
                    if (!handlerPermission.checkInstallPermission()) {
                        MaterialAlertDialogBuilder(this)
                            .setTitle("Permissions")
                            .setMessage("Please enable install unknown apps permission for app update")
                            .setPositiveButton("OK") { _, _ ->
                                handlerPermission.requestInstallPermission(permissionLauncher)
                            }.setCancelable(false).create().show()
                    }
                }
            }
        }

        toolbar.setNavigationOnClickListener {
            if (isReady) {
                drawerLayout.openDrawer(GravityCompat.START)
            }
        }

        navigationView.setNavigationItemSelectedListener {
            when (it.itemId) {
                // Returning true below marks the tapped item as checked. Posting setCheckedItem
                // runs after that, so the drawer shows the previous section as checked again
                // instead of the logout item.
                R.id.logout -> {
                    handler.post{
                        navigationView.setCheckedItem(previousCheckedItemId)
                    }
                    logout(false, appLogo)
                }
                else -> {
                    // The drawer is closed first and the fragment switch runs 350 ms later, so the
                    // replacement happens after the close has begun.
                    drawerLayout.closeDrawer(GravityCompat.START)
                    handler.postDelayed({
                        switchFragment(it.itemId)
                    }, 350)
                }
            }
            true
        }

        // A non-null saved state means the activity was recreated. In that case the listener's end
        // callback is called directly instead of waiting for a transition.
        addTransitionListener(savedInstanceState != null)
    }

    /** A recreated screen gets no enter transition, so its loading runs at once. */
    private fun addTransitionListener(recreated: Boolean) {
        val transition = window.sharedElementEnterTransition

        transition.addListener(object: Transition.TransitionListener {

            override fun onTransitionStart(transition: Transition) {
            }

            // Startup sequence once the enter transition ends. initHeader and the permission check
            // run right away, while the dashboard switch and isReady wait for the profile
            // retrieval callback.
            override fun onTransitionEnd(transition: Transition) {
                toolbar.title = "Retrieving Data"
                loading(true)
                retrieveGeneralProfiles {
                    switchFragment(R.id.dashboard)
                    isReady = true
                }
                initHeader()
                handlerPermission.getAllNeededPermission()

                // Removing the listener keeps any later transition from repeating the profile
                // loading and the logo animation.
                transition.removeListener(this)
                appLogo.startAnimation()
            }

            override fun onTransitionCancel(transition: Transition) {
                transition.removeListener(this)
            }

            override fun onTransitionPause(transition: Transition) {
            }

            override fun onTransitionResume(transition: Transition) {
            }

        }.also { if (recreated) it.onTransitionEnd(transition) })
    }

    /**
     * Fills the drawer header from the stored user. Tapping the profile image opens the account
     * and update dialog.
     */
    private fun initHeader() {
        val name: TextView = headerView.findViewById(R.id.profile_name)
        val warehouse: TextView = headerView.findViewById(R.id.profile_warehouse)
        val email: TextView = headerView.findViewById(R.id.profile_email)

        name.text = user.name
        warehouse.text = user.warehouseName
        email.text = user.email
        headerView.findViewById<View>(R.id.profile_image).setOnClickListener { showOptionsDialog() }
    }

    private fun switchFragment(itemId: Int) {
        // Reselecting the section already shown returns early, so no loading indicator is shown
        // and no back stack entry is added.
        if (itemId == previousCheckedItemId ) return
        loading(true)

        var fragment: BaseFragment
        var title = ""
        // Fallback when the id matches no branch below: a plain BaseFragment with an empty title
        // and tag, which also hides the toolbar action.
        fragment = BaseFragment()

        when (itemId) {
            R.id.dashboard -> {
                title = "Dashboard"
                fragment = FragmentDashboard()
            }

            R.id.customer_list -> {
                title = "Customer"
                fragment = FragmentCustomer()
            }

            R.id.stock_item_list -> {
                title = "Product"
                fragment = FragmentStockItems()
            }

            R.id.cash_customer_list -> {
                title = "Cash Customer"
                fragment = FragmentCashCustomer()
            }

            R.id.route_planning -> {
                title = "Route Planning"
                fragment = FragmentRoute()
            }

            R.id.sales_order -> {
                // The display title doubles as the fragment tag and is turned back into the enum,
                // so displayName and getEnum must map to each other.
                title = DocumentType.SALES_ORDER.displayName
                fragment = FragmentSODocument(
                    DocumentType.getEnum(title)
                )
            }

            R.id.temp_receipt -> {
                title = DocumentType.TEMP_RECEIPT.displayName
                fragment = FragmentTRDocument(
                    DocumentType.getEnum(title)
                )
            }

            R.id.return_order -> {
                title = DocumentType.RETURN_ORDER.displayName
                fragment = FragmentDocumentList(
                    DocumentType.getEnum(title)
                )
            }

            R.id.invoice -> {
                title = DocumentType.INVOICE.displayName
                fragment = FragmentINVDocument(
                    DocumentType.getEnum(title)
                )
            }

            R.id.cash_bill -> {
                title = DocumentType.CASH_BILL.displayName
                fragment = FragmentCBDocument(
                    DocumentType.getEnum(title)
                )
            }

            R.id.stock_in -> {
                title = DocumentType.STOCK_IN.displayName
                fragment = FragmentSIDocument(
                    DocumentType.getEnum(title)
                )
            }

            R.id.stock_out -> {
                title = DocumentType.STOCK_OUT.displayName
                fragment = FragmentSODocumentOut(
                    DocumentType.getEnum(title)
                )
            }

            R.id.stock_adj -> {
                title = DocumentType.STOCK_ADJ.displayName
                fragment = FragmentSADocument(
                    DocumentType.getEnum(title)
                )
            }

            R.id.stock_trf -> {
                title = DocumentType.STOCK_TRF.displayName
                fragment = FragmentSTDocument(
                    DocumentType.getEnum(title)
                )
            }

            R.id.settings -> {
                title = "Settings"
                fragment = FragmentSettings()
            }
        }

        // The fragment is registered under its title as tag, which is how onOptionsItemSelected
        // finds it later. Each switch adds a back stack entry.
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.fragment_container, fragment, title)
        transaction.addToBackStack(null)
        transaction.commit()

        // The stored state is updated only after the commit. invalidateOptionsMenu then makes
        // onCreateOptionsMenu run again with the new tag.
        toolbar.title = title
        previousCheckedItemId = itemId
        currentItemTag = title
        navigationView.setCheckedItem(itemId)
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        // The double-bang throws if the inflated menu has no action_button.
        val actionButton = menu.findItem(R.id.action_button)!!
        actionButton.icon.setTint(ContextCompat.getColor(this, R.color.white))
        // The button shows as "Sync" only for these three titles, which must match the strings set
        // in switchFragment exactly. Example: after switching to stock_item_list the tag is
        // "Product", so the button is visible.
        when (currentItemTag) {
            "Route Planning" -> {
                actionButton.isVisible = true
                actionButton.title = "Sync"
            }
            "Customer" -> {
                actionButton.isVisible = true
                actionButton.title = "Sync"
            }
            "Product" -> {
                actionButton.isVisible = true
                actionButton.title = "Sync"
            }

            else -> {
                actionButton.isVisible = false
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_button -> {
                when (currentItemTag) {
                    "Route Planning" -> {
                        // The cast needs the fragment under this tag to be the matching type. It
                        // holds because switchFragment pairs each of these titles with exactly one
                        // fragment class.
                        val fragmentRoute = fm.findFragmentByTag(currentItemTag) as FragmentRoute
                        fragmentRoute.sync()
                    }
                    "Customer" -> {
                        val fragmentCustomer = fm.findFragmentByTag(currentItemTag) as FragmentCustomer
                        fragmentCustomer.sync()
                    }
                    "Product" -> {
                        val fragmentProducts = fm.findFragmentByTag(currentItemTag) as FragmentStockItems
                        fragmentProducts.sync()
                    }
                    else -> {

                    }
                }
            }
        }
        // Every item, including the action button, is also passed to the superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The superclass is not called, so Back never pops the fragment back stack. With the drawer
     * closed, it only leads to the exit prompt. Example: a press at 0 s shows the toast, and a
     * second press at 1.5 s finishes; at 2.5 s the flag is already reset, so the toast shows
     * again.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (doubleBack) {
                finish()
                return
            }
            doubleBack = true
            handlerAlert.setToast("Please click Back again to exit")

            handler.postDelayed({
                doubleBack = false
            }, 2000)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1 with at least one denial opens this dialog. The settings screen
        // opens through permissionLauncher, so its callback re-checks permissions when the user
        // returns.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED) && requestCode == 1) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Permissions")
                .setMessage("Please enable all the required permissions to continue")
                .setPositiveButton("OK") { _, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", packageName, null)
                    }
                    permissionLauncher.launch(intent)
                }.setCancelable(false).create().show()
        }
    }

    /**
     * Builds a plain dialog from a layout. The update button hides itself and shows the spinner,
     * then passes these views to checkAppVersion so the server reply can update them.
     */
    private fun showOptionsDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_update)

        val username = dialog.findViewById<TextView>(R.id.username)
        val email = dialog.findViewById<TextView>(R.id.email)
        val updateAppButton = dialog.findViewById<MaterialButton>(R.id.updateAppButton)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.progressBar)
        val appVersion = dialog.findViewById<TextView>(R.id.app_version)
        val progressLine = dialog.findViewById<ProgressBar>(R.id.progressLine)

        appVersion.text = getString(R.string.app_version)
        updateAppButton.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            checkAppVersion(updateAppButton, progressBar, progressLine)
            updateAppButton.visibility = View.GONE
        }
        // A null username is shown as an empty string.
        username.text = user.username ?: ""
        email.text = user.email

        dialog.show()
    }

    private fun checkAppVersion(updateAppButton: Button, progressBar: ProgressBar, progressLine: ProgressBar) {
        // Reads the user file again rather than using the field, so the request carries what is
        // stored on disk at that moment.
        val user = handlerFiles.readFile("user", User::class.java)
        val currentAppVersion = getString(R.string.app_version)

        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("curr_version_no", currentAppVersion)

        var result = HandlerApi.RESULT_ERROR
        var content = ""

        // result and content are written on the IO thread and read in the completion handler,
        // which is posted to the UI thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("check_app_version.php", postData)
            // The result code comes from the first element of the response pair; if the IO
            // coroutine fails, the completion block runs with the default of -1 and an empty
            // message.
            result = res.first
            content = res.second

        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }
                    // An expired session takes its message from the session object, shows it, and
                    // logs out.
                    HandlerApi.RESULT_EXPIRED -> {
                        val sessionJSON = JSONObject(content).getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        logout(true)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSON = JSONObject(content).getJSONObject("status")
                        val message = responseJSON.getString("status")
                        // A status of "YES" means no newer version: the button shows the server's
                        // message and stays disabled. Any other status leads to a download.
                        if (message == "YES") {
                            val appVersionMessage = responseJSON.getString("message")
                            runOnUiThread {
                                progressBar.visibility = View.GONE
                                updateAppButton.visibility = View.VISIBLE
                                updateAppButton.text = appVersionMessage
                                updateAppButton.setBackgroundColor(resources.getColor(R.color.primary))
                                updateAppButton.isEnabled = false
                            }
                        } else {
                            val newAppVersion = responseJSON.getString("new_app_version")
                            // The APK address is built from the server URL and the new version.
                            // Example: new_app_version "2.1" gives the server URL followed by
                            // apk/arctic_blue_sales_app_v2.1.apk.
                            val updateUrl = "${resources.getString(R.string.server_url)}apk/arctic_blue_sales_app_v${newAppVersion}.apk"
                            Log.d("updateUrl", updateUrl)

                            runOnUiThread {
                                progressBar.visibility = View.GONE
                                progressLine.visibility = View.VISIBLE
                                updateAppButton.visibility = View.VISIBLE
                                updateAppButton.text = "Downloading...."
                                updateAppButton.setBackgroundColor(resources.getColor(R.color.success))
                                updateAppButton.isEnabled = false
                            }

                            // The callback receives download progress. Only the value 100 is
                            // handled: it marks success and hides the progress line, and the
                            // button stays disabled.
                            handlerUpdate.updateApp(updateUrl) {
                                if (it == 100) {
                                    runOnUiThread {
                                        updateAppButton.text = "Download Successful"
                                        updateAppButton.setBackgroundColor(resources.getColor(R.color.primary))
                                        progressLine.isIndeterminate = false
                                        progressLine.visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the installed version to the server when the screen is created. Only the outcome
     * branches below matter; the response content is not used to change the UI.
     */
    private fun updateAppVersion(currAppVersion: String) {
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("curr_version_no", currAppVersion)

        var result = HandlerApi.RESULT_ERROR
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("update_app_version.php", postData)
            result = res.first
            content = res.second

        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }
                    HandlerApi.RESULT_EXPIRED -> {
                        val message = JSONObject(content).getJSONObject("session").getString("message")
                        // An expired session logs out right away with no toast, unlike
                        // checkAppVersion.
                        logout(true)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        val message = JSONObject(content).getJSONObject("status")
                    }
                }
                // Loading is cleared only on failure. On success it stays on, since the transition
                // callback shows loading again for the profile retrieval.
                if (result != HandlerApi.RESULT_SUCCESS) loading(false)
            }
        }
    }

    /**
     * Public entry point other components can call to log out after a session expires. Unlike the
     * drawer's logout, it passes true.
     */
    fun sessionExpired() {
        logout(true, appLogo)
    }
}

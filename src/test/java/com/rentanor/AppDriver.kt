package com.rentanor

import android.app.Activity
import android.transition.Transition
import android.widget.Button
import com.rentanor.login.activities.ActivityLogin
import com.rentanor.main.activities.ActivityMain
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.splash.activities.ActivitySplash
import org.robolectric.shadows.ShadowToast
import com.rentanor.views.MaterialEditText
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import backend.Backend
import com.rentanor.views.MaterialDropdown
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives the app as the host does: starts activities, runs the main looper, follows started activities. */
object AppDriver {
    val backend: Backend by lazy { Backend().start() }

    /** Runs the main looper until [done] holds, letting the app's IO coroutines finish meanwhile. */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the activity that [from] last started, as the host would. */
    fun <T : Activity> follow(from: Activity, expected: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        check(intent.component!!.className == expected.name) { "started ${intent.component!!.className}, not ${expected.name}" }
        return Robolectric.buildActivity(expected, intent).setup().get()
    }

    /** Every shown text in [root], depth first. */
    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Ends the window's shared-element enter transition, the host's part that Robolectric does not run. */
    fun endEnterTransition(activity: Activity) {
        val transition = activity.window.sharedElementEnterTransition
        val listeners = Transition::class.java.getDeclaredField("mListeners").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (listeners.get(transition) as ArrayList<Transition.TransitionListener>?)?.toList()?.forEach { it.onTransitionEnd(transition) }
    }

    /** From the splash: the login screen, filled in and signed in. */
    fun signIn(user: String, password: String): Activity {
        backend
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        idleFor(3000)
        val login = follow(splash, ActivityLogin::class.java)
        login.findViewById<MaterialEditText>(R.id.username).text = user
        login.findViewById<MaterialEditText>(R.id.password).text = password
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        idleUntil { shadowOf(login).peekNextStartedActivity() != null || login.findViewById<Button>(R.id.sign_in_button).isEnabled }
        return login
    }

    /** From the splash through login to the main screen, its data loaded and the dashboard shown. */
    fun startMain(user: String = "alice", password: String = "alice123"): ActivityMain {
        val main = follow(signIn(user, password), ActivityMain::class.java)
        endEnterTransition(main)
        check(idleUntil { main.isReady }) { "main screen not ready" }
        return main
    }

    /** The splash started, its delay run, until it starts a screen or shows a message. */
    fun splash(): ActivitySplash {
        ShadowToast.reset()
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        idleFor(3000)
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null }
        return splash
    }

    /** Follows the line editor [doc] started, types [quantity], confirms and hands the result back. */
    fun editLine(doc: Activity, quantity: String) {
        val request = shadowOf(doc).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(ActivityStockItem::class.java, request.intent).setup().get()
        editor.findViewById<MaterialEditText>(R.id.quantity).text = quantity
        editor.findViewById<View>(R.id.action_button).performClick()
        shadowOf(doc).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        idleFor(400)
    }

    /** [v] and every view below it, depth first. */
    fun descendants(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { descendants(v.getChildAt(it)) } else emptyList()

    /** Picks [value] in the dropdown, once its list is filled, as a tap on its list item does. */
    fun pick(dropdown: MaterialDropdown, value: String) {
        lateinit var actv: AutoCompleteTextView
        check(idleUntil { descendants(dropdown).filterIsInstance<AutoCompleteTextView>().first().also { actv = it }.adapter?.count ?: 0 > 0 })
        val index = (0 until actv.adapter.count).first { actv.adapter.getItem(it).toString() == value }
        actv.setText(value, false)
        actv.onItemClickListener?.onItemClick(null, actv, index, index.toLong())
        idleFor(100)
    }

    /** A printer named [name] paired with the host's enabled Bluetooth adapter. */
    fun pairPrinter(name: String): BluetoothDevice {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName(name)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(printer))
        return printer
    }

    /** [activity] rebuilt from its saved state, as the host does after a rotation or a process restore. */
    fun <T : Activity> recreate(activity: T): T {
        val state = android.os.Bundle()
        android.app.Instrumentation().callActivityOnSaveInstanceState(activity, state)
        return Robolectric.buildActivity(activity.javaClass, activity.intent).setup(state).get()
    }
}

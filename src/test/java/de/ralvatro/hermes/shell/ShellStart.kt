/*
 * Builds the launcher activity by the class name in the resolved launch intent, not by a
 * hard-coded type. It then drains the main looper and prints its views' state. It asserts nothing,
 * so it fails only if launching or a lookup throws.
 */
package de.ralvatro.hermes.shell

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start: launches the manifest's launcher activity as Android's launcher does and prints the screen.
@RunWith(RobolectricTestRunner::class)
class ShellStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Idling runs tasks posted during setup, such as LiveData posts, so the printed state
        // includes them.
        shadowOf(Looper.getMainLooper()).idle()
        fun shows(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        println("started ${activity.javaClass.name} (${activity.title})")
        println("WebView loaded: ${shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
        println("splash: ${shows(R.id.splashLayout)}, progress: ${shows(R.id.progress)}, content: ${shows(R.id.content)}")
        println("toolbar: ${shows(R.id.toolbar)}, network banner: ${shows(R.id.errorNotificationText)}")
        // Prints the titles of all menu items in order, separated by commas.
        println("toolbar menu: ${(0 until menu.size()).joinToString { menu.getItem(it).title.toString() }}")
    }
}

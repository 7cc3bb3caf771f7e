/*
 * Robolectric tests that drive MainActivity from its real launch intent and check its shadow
 * WebView, views, started intents and permission requests. The activity is built lazily, so a test
 * can change the shared intent before anything touches the activity.
 */
package de.ralvatro.hermes.shell

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.pushwoosh.Pushwoosh
import de.ralvatro.hermes.shell.shared.WebAppInterface
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["de.ralvatro.hermes.shell"])
class MainActivityTest {
    private val shopUrl = "https://samplestore1234.example.com/shop/?app=android"
    private val app = RuntimeEnvironment.getApplication()
    private val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    /**
     * setup() runs create, start and resume. Because it is lazy, the first use of activity,
     * webView or web builds the activity.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java, intent).setup() }
    private val activity by lazy { controller.get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webView) }
    private val web by lazy { shadowOf(webView) }

    /**
     * True only for VISIBLE. INVISIBLE and GONE both count as not shown.
     */
    private fun shows(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun startLoadsShopWithJavaScriptAndBridges() {
        val settings = webView.settings as RoboWebSettings
        assertEquals(shopUrl, web.lastLoadedUrl)
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.geolocationEnabled)
        assertTrue(web.getJavascriptInterface("Android") is WebAppInterface)
        // The activity registers itself under this second bridge name, next to the WebAppInterface
        // registered as "Android".
        assertSame(activity, web.getJavascriptInterface("shell_jdskfndhs"))
    }

    @Test
    fun splashShowsUntilPageFinished() {
        assertTrue(shows(R.id.splashLayout) && shows(R.id.progress) && !shows(R.id.content))
        web.webViewClient.onPageFinished(webView, shopUrl)
        assertTrue(!shows(R.id.splashLayout) && !shows(R.id.progress) && shows(R.id.content))
    }

    @Test
    fun toolbarShowsOnForeignHostsOnly() {
        // Each URL goes through onPageStarted and then the toolbar is sampled. This expects
        // example.com and the market: scheme to show it, and the shop URL and the pay host to hide
        // it.
        val shown = listOf("https://example.com/", shopUrl, "market://details?id=x", "https://secure.pay.example.net/")
            .map { web.webViewClient.onPageStarted(webView, it, null); shows(R.id.toolbar) }
        assertEquals(listOf(true, false, true, false), shown)
    }

    @Test
    fun menuReloadsAndGoesHome() {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        webView.loadUrl("https://example.com/")
        // The loaded URL is non-shop. Reload must count exactly one reload invocation, and home
        // must load shopUrl again.
        assertTrue(menu.performIdentifierAction(R.id.action_reload, 0) && web.reloadInvocations == 1)
        assertTrue(menu.performIdentifierAction(R.id.action_home, 0))
        assertEquals(shopUrl, web.lastLoadedUrl)
    }

    @Test
    fun telLinksOpenDialerOthersStay() {
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, "https://example.com/"))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, "tel:+49301234567"))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:+49301234567"), listOf(dial.action, dial.dataString))
        // Only one intent may be started per tel link.
        assertNull(shadowOf(activity).nextStartedActivity)
        // From here, starting an intent that no installed activity resolves throws. The second tel
        // link must still return true without an exception escaping, even with no dialer.
        shadowOf(app).checkActivities(true)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, "tel:+49301234567"))
    }

    @Test
    fun backGoesBackInHistoryOrLeaves() {
        web.pushEntryToHistory(shopUrl)
        web.pushEntryToHistory("https://example.com/")
        // There are two history entries, so the first back press steps to shopUrl and the second,
        // with nothing left to go back to, finishes the activity.
        activity.onBackPressed()
        assertTrue(webView.url == shopUrl && !activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationLoadsSavedUrl() {
        webView.loadUrl("https://example.com/")
        // recreate() destroys the activity and builds a new one from saved state. The new WebView
        // must load the last URL, not shopUrl.
        val recreated = controller.recreate().get().findViewById<WebView>(R.id.webView)
        assertEquals("https://example.com/", shadowOf(recreated).lastLoadedUrl)
    }

    @Test
    fun returnAfterFiveMinutesReloadsWithSplash() {
        // Finishing the page first hides the splash, so a later visible splash means it was shown
        // again.
        web.webViewClient.onPageFinished(webView, shopUrl)
        fun returnAfter(minutes: Long) {
            controller.pause().stop()
            // This advances the simulated main-looper clock while the activity is stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
            controller.start().resume()
        }
        returnAfter(4)
        assertTrue(web.reloadInvocations == 0 && !shows(R.id.splashLayout))
        // The two absences add up to six minutes after the page finished. A reload and the splash
        // are expected only after this second return.
        returnAfter(2)
        assertTrue(web.reloadInvocations == 1 && shows(R.id.splashLayout))
    }

    @Test
    fun geolocationFollowsFineLocationPermission() {
        val answers = mutableListOf<Pair<String, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        // Fine location is not yet granted, so the first prompt must request it and hold the
        // callback unanswered.
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://a.example.com", callback)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contentEquals(arrayOf(ACCESS_FINE_LOCATION)) && answers.isEmpty())
        // A granted result answers a with true. The shadow app still has no grant, so the c prompt
        // sees a denial with rationale set and gets false. After grantPermissions, the b prompt is
        // answered true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://c.example.com", callback)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://b.example.com", callback)
        assertEquals(listOf("https://a.example.com" to true, "https://c.example.com" to false, "https://b.example.com" to true), answers)
    }

    @Test
    fun shareSendsPlainText() {
        activity.share("Look at this")
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Look at this"),
            listOf(sent.action, sent.type, sent.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun bannerFollowsNetworkWhileStarted() {
        // The shadow connectivity service exposes the registered callbacks so the test can fire
        // network events directly.
        val system = shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java))
        assertFalse(shows(R.id.errorNotificationText))
        system.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        // Idling delivers the value posted from the callback, and only then does the banner
        // change.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows(R.id.errorNotificationText))
        system.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shows(R.id.errorNotificationText))
        controller.pause().stop()
        // Stopping must unregister every network callback.
        assertTrue(system.networkCallbacks.isEmpty())
    }

    @Test
    fun newsLaunchRegistersPushAndOpensNews() {
        // The stub singleton keeps its flag within the process, so it is cleared first.
        Pushwoosh.getInstance().registered = false
        // The extra is added before the lazy activity exists, so the launch intent carries it.
        intent.putExtra("openNews", true)
        assertEquals("$shopUrl&openNews=true", web.lastLoadedUrl)
        assertTrue(Pushwoosh.getInstance().registered)
    }
}

/*
 * Hosts a shop website in a full-screen WebView and connects it to Android features. onCreate sets
 * up the WebView, its page and chrome clients, two JavaScript bridges, the toolbar menu and a
 * network-availability banner. It then picks the first URL from a news extra, from saved state or
 * from the configured shop URL. The page client hides the splash when a page finishes and shows
 * the toolbar only for hosts outside the configured domains. onResume reloads after five minutes
 * and shows the splash until the next page finishes. Page location requests go through the runtime
 * permission dialog, with the pending origin and callback held in fields until
 * onRequestPermissionsResult answers them.
 */
package de.ralvatro.hermes.shell

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import de.ralvatro.hermes.shell.shared.WebAppInterface
import de.ralvatro.hermes.shell.shared.connectivity.network.ConnectivityManager

import java.net.URL
import java.nio.charset.Charset

class MainActivity : AppCompatActivity() {
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Milliseconds of the last timed load or reload; 0 means no load was timed, which turns off
     * the stale check in onResume.
     */
    private var lastUpdated: Long = 0
    /**
     * Pending location answer, set when the permission dialog is started and read by
     * onRequestPermissionsResult; only the latest prompt is kept.
     */
    private var geolocationCallback: GeolocationPermissions.Callback? = null
    private var geolocationOrigin: String? = null
    /**
     * Set by onPageFinished; while false, onResume shows the splash again.
     */
    private var isLoaded = false

    /**
     * Swaps between the splash with its spinner and the content container; onPageFinished does the
     * reverse step inline.
     */
    private fun showLoadingView(isShow:Boolean) {
        if(isShow){
            findViewById<LinearLayout>(R.id.content).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.content).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        }
    }




    inner class GeoWebChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // When the system says a rationale should be shown, the page is denied at once
                // instead of asking again.
                if (!(ActivityCompat.shouldShowRequestPermissionRationale(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION))) {
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_FINE_LOCATION)
                    // Stored so the asynchronous permission result can answer this page.
                    geolocationOrigin = origin
                    geolocationCallback = callback
                } else {
                    // The last argument false means the WebView does not remember this answer, so
                    // later requests prompt again.
                    callback.invoke(origin, false, false)
                }

            } else {
                // Below API 23 location is granted at install, so the page is allowed directly.
                callback.invoke(origin, true, false)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode ==
            REQUEST_FINE_LOCATION) {
            // An empty result array, as from a cancelled request, counts as a denial.
            val allow = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            geolocationCallback?.invoke(geolocationOrigin, allow, false)
        }
    }

    /**
     * Request code that links the location request in GeoWebChromeClient to its result.
     */
    private val REQUEST_FINE_LOCATION = 1

    // Pushwoosh is resolved by reflection so the shell builds without the SDK
    private fun registerNotifications(){
        // Class.forName throws when the SDK class is absent, so this only runs behind both feature
        // flags in onCreate.
        val pushwooshClass = Class.forName("com.pushwoosh.Pushwoosh")
        val instanceMethod = pushwooshClass.getMethod("getInstance")
        val registerMethod = pushwooshClass.getMethod("registerForPushNotifications")

        // getInstance is static, so the receiver passed to invoke is ignored.
        val instance = instanceMethod.invoke(pushwooshClass)
        registerMethod.invoke(instance)
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        var showNews = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_main)
        connectivityManager = ConnectivityManager(applicationContext)
        title = title.toString().toByteArray().toString(Charset.forName("utf-8"))
        isLoaded = false
        // Host of the shop URL, captured once and compared with the host of every page that
        // starts.
        val baseHost = URL(getString(R.string.customerShopUrl)).host
        findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<WebView>(R.id.webView).settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        // Exposes WebAppInterface to page scripts as window.Android.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this), "Android")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // false keeps the important priority even while the WebView is not visible.
            findViewById<WebView>(R.id.webView).setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT, false
            )
        }
        findViewById<WebView>(R.id.webView).webChromeClient = GeoWebChromeClient()
        findViewById<WebView>(R.id.webView).settings.setGeolocationEnabled(true)
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A URL without a host becomes "", which matches only an empty entry in the domain
                // list.
                val hostToCheck = Uri.parse(url).host ?: ""
                val domains  = getString(R.string.domains).split(" ")

                // Three tests: an exact entry, the shop host, or a host that contains an entry as
                // a substring. For example, with domains "example.org cdn.example.net", host
                // "m.example.org" fails the first two tests but contains "example.org", so the
                // toolbar hides. Host "other.com" matches nothing, so the toolbar with reload and
                // home shows.
                if (domains.contains(hostToCheck) || baseHost == hostToCheck || domains.isDomainInList(hostToCheck)) {
                    findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
                } else {
                    findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
                } //Show the Toolbar only if `url` is not in domains list
            }

            private fun List<String>.isDomainInList(hostToCheck: String): Boolean {
                return any { hostToCheck.contains(it) }
            }


            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Any URL starting with "tel" goes to the dialer, and returning true keeps the
                // WebView from loading it; every other URL returns false and loads in place.
                return if (url.startsWith("tel")) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(url)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // no dialer on this device, so the link does nothing
                    }
                    true
                } else {
                    false
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Runs for every finished navigation, so a reload started from onResume also
                // clears the splash here.
                findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                findViewById<LinearLayout>(R.id.content).visibility = View.VISIBLE
                isLoaded=true
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
            }
        }
        with(findViewById<WebView>(R.id.webView)) {
            // Set before the first loadUrl below, so the first page already runs with JavaScript
            // and DOM storage.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }
        // Push registration and the news extra both need both flags; when either flag is false,
        // the extra is ignored.
        if(resources.getBoolean(R.bool.usePushWoosh) && resources.getBoolean(R.bool.useGoogleServices)){
        registerNotifications()
            showNews =
            intent.getBooleanExtra(OPEN_NEWS_FLAG, false)
        }

        if (showNews) {
            findViewById<WebView>(R.id.webView).loadUrl("${getString(R.string.customerShopUrl)}&$OPEN_NEWS_FLAG=true")
            lastUpdated = System.currentTimeMillis()
        } else if (savedInstanceState == null) {
            findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.customerShopUrl))
            lastUpdated = System.currentTimeMillis()
        } else {
            // On recreation, a load happens only when the WebView URL differs from the saved one,
            // falling back to the shop URL when the key is absent; when both are null, nothing
            // loads. The saved timestamp is restored only on this path.
            if (findViewById<WebView>(R.id.webView).url != savedInstanceState.getString("url")) {
                findViewById<WebView>(R.id.webView).loadUrl(
                    savedInstanceState.getString(
                        "url",
                        getString(R.string.customerShopUrl)
                    )
                )
                lastUpdated = savedInstanceState.getLong("LAST_UPDATED")
            }
        }
        // Makes this activity callable from page scripts under that name; only methods marked
        // @JavascriptInterface, here share, are reachable.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(this, "shell_jdskfndhs");


        findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.ac_main)
        // Get menu refresh item
        val refreshMenuItem = findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_reload)

        // Reload repeats the current page, and home returns to the shop URL; returning true marks
        // the item as handled.
        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
            when (item!!.itemId) {
                R.id.action_reload -> {
                    findViewById<WebView>(R.id.webView).reload()
                    true
                }

                R.id.action_home -> {
                    findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.customerShopUrl))
                    true
                }

                else -> false

            }
        }

        val errorNotificationView = findViewById<TextView>(R.id.errorNotificationText);
        // Observed with the activity as lifecycle owner, so updates arrive only while it is
        // started; the error banner shows when the value is false.
        connectivityManager.isNetworkAvailable()
            .observe(this, { isAvailable: Boolean? ->
                errorNotificationView.visibility = if (isAvailable!!) View.GONE else View.VISIBLE
            })
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only from the first page.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved under the keys that onCreate reads back on recreation.
        outState.putString("url", findViewById<WebView>(R.id.webView).url)
        outState.putLong("LAST_UPDATED", lastUpdated)
    }

    override fun onResume() {
        super.onResume()
        // 300000 ms is five minutes. With a load at t=0, a resume at t=301000 reloads and resets
        // the timestamp, while a resume at t=299000 does nothing.
        if (lastUpdated != 0L && System.currentTimeMillis() - lastUpdated > 300000) {
            isLoaded = false;
            findViewById<WebView>(R.id.webView).reload()
            lastUpdated = System.currentTimeMillis()
        }
        // Also runs on the first resume, before any page has finished, so the splash covers the
        // initial load.
        if (!isLoaded){
            showLoadingView(true)
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the removal in onStop, so connection callbacks are active only while the
        // activity is visible.
        connectivityManager.registerConnectionObserver(this)
    }

    override fun onStop() {
        super.onStop()
        connectivityManager.unregisterConnectionObserver(this)
    }

    @JavascriptInterface
    fun share(message: String) {
        val sendIntent = Intent()
        with(sendIntent) {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, message)
            type = "text/plain"
        }
        startActivity(sendIntent)
    }

    companion object {
        /**
         * Used both as the intent extra key read in onCreate and as the query parameter name added
         * to the shop URL.
         */
        const val OPEN_NEWS_FLAG = "openNews"
    }
}

/*
 * Hosts a web messaging app inside one WebView and connects it to Android: launch, share and
 * answer-call intents, runtime permissions, system-bar theme colors, a timed splash overlay, and
 * app-lock pause and resume hooks. Incoming intents are parsed into pending fields (pendingChat,
 * pendingCall, pendingShareJson). Those fields are later handed to the page by evaluateJavascript
 * snippets that poll until the page's handler exists, or are turned into query parameters of a
 * fresh load when the page is not ready. Lifecycle callbacks keep App.inForeground, the WebView's
 * pause state, cookie flushing and the lock hooks in step, with lockGraceUntil and lockPaused
 * pairing pause with resume. Companion helpers check the own host, serve shared files by URL,
 * route call audio and load the offline page.
 */
package com.galrirel.app

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ServiceWorkerController
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

import actions.IntentAction

import app.call.ApiClient
import app.call.AppBridge
import app.call.AssetServiceWorkerClient
import app.call.BiometricBridge
import app.call.CachedFile
import app.call.CallNotifier
import app.call.ChatNotifier
import app.call.DialogClickListener
import app.call.KeyguardHelper
import app.call.MainActivityCallbacks
import app.call.MainActivityRunnable
import app.call.MainWebChromeClient
import app.call.OemAutostartTargets
import app.call.ServiceWorkerHelper
import app.call.SettingsLauncher
import app.call.ShellDownloadListener
import app.call.ShellWebViewClient
import app.call.ThemeColors
import app.call.BiometricTask
import app.call.WebAssetCache
import app.call.WebLongClickListener
import app.call.MainBackCallback
import app.call.WindowFlags

import service.BroadcastRegistry

import share.ShareImportTask

import ui.DelayedAction
import ui.SessionHelper
import ui.ActionRunnable

import util.ColorTools

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate after setContentView; any method that touches it before then throws,
     * because it is lateinit.
     */
    lateinit var webView: WebView
    lateinit var fullscreenContainer: FrameLayout
    lateinit var topInsetView: View
    lateinit var bottomInsetView: View
    /**
     * Set here only by showOfflinePage; onNewIntent reads it to decide whether a chat or call can
     * go to the page at once.
     */
    @JvmField
    var appReady = false
    /**
     * Chat identifier from a "chat" extra; pushPendingChat clears it before sending, so each value
     * is delivered at most once.
     */
    @JvmField
    var pendingChat: String? = null
    /**
     * Call id and caller from handleAnswerCallIntent. It is consumed either by answerPendingCall
     * or by being turned into answer_call query parameters, and both paths null it.
     */
    @JvmField
    var pendingCall: Pair<String, String>? = null
    /**
     * Non-null while a file picker is pending; onPause treats that as an app-started interruption
     * and skips the lock-pause hook.
     */
    @JvmField
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    @JvmField
    var fileChooserUri: Uri? = null
    @JvmField
    var pendingPermissionRequest: PermissionRequest? = null

    /**
     * View shown full screen in fullscreenContainer; hideFullscreenView removes it and clears it
     * together with customViewCallback.
     */
    @JvmField
    var customView: View? = null
    @JvmField
    var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Once true, showOfflinePage returns early; onNewIntent also avoids answering in-page while it
     * is set and reloads the answer URL instead.
     */
    @JvmField
    var offlineShown = false
    /**
     * Set after the lock-screen window flags are applied for an answered call; onStop uses it to
     * revert those flags exactly once.
     */
    @JvmField
    var callAnswerPending = false
    /**
     * When true, onPause leaves the WebView running and onStop keeps the lock-screen flags in
     * place.
     */
    @JvmField
    var keepWebViewRunning = false
    @JvmField
    var permissionFlowActive = false
    /**
     * Wall-clock deadline in ms. A pause before it counts as app-caused. Example: extendLockGrace
     * at t sets t+1500, so a pause at t+1000 sets lockPaused and a pause at t+2000 does not.
     */
    @JvmField
    var lockGraceUntil = 0L
    /**
     * Records that onPause skipped the lock-pause hook, so onResume skips the matching resume hook
     * and the two stay paired.
     */
    @JvmField
    var lockPaused = false
    @JvmField
    var pendingShareJson: String? = null
    /**
     * Overlay created in onCreate only on a fresh, non-call launch; while it is null, hideSplash
     * does nothing.
     */
    @JvmField
    var splashView: FrameLayout? = null
    @JvmField
    var splashStartTime = 0L
    /**
     * Set before the fade starts, so repeated hideSplash calls do not restart the animation.
     */
    @JvmField
    var splashHidden = false

    /**
     * Activity Result launchers are registered in field initializers because registration must
     * happen before the activity is started. The three differ in contract and in the number passed
     * to MainActivityCallbacks.
     */
    @JvmField
    val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityCallbacks(this, 1))

    /**
     * handleAnswerCallIntent launches this with microphone and camera requested together.
     */
    @JvmField
    val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), MainActivityCallbacks(this, 2))

    @JvmField
    val notificationLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), MainActivityCallbacks(this, 3))

    // Files handed over by a share intent, served to the page by token and index.
    @JvmField
    val sharedItemsByToken = ConcurrentHashMap<String, List<CachedFile>>()

    /**
     * Asks for unrestricted background battery use at most once, tracked by "battery_asked" in the
     * "onboard" prefs. The flag is written before the dialog, so dismissing still counts as asked.
     * If the app is already exempt or was asked before, the method goes straight to the autostart
     * prompt. When the dialog is shown, requestOemAutostart is not called from here.
     */
    fun requestBatteryExemption() {
        val prefs = getSharedPreferences("onboard", Context.MODE_PRIVATE)
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName) && !prefs.getBoolean("battery_asked", false)) {
            prefs.edit().putBoolean("battery_asked", true).apply()
            showConfirmDialog(
                "Get messages instantly",
                "To receive messages and calls when Messenger is closed, allow it to run in the background (unrestricted battery).",
                "Allow",
                SettingsLauncher(this, 2),
                SettingsLauncher(this, 3),
            )
        } else {
            requestOemAutostart()
        }
    }

    /**
     * Takes and clears pendingShareJson, so the payload is sent once even if the page never picks
     * it up.
     */
    fun pushPendingShare() {
        val json = pendingShareJson ?: return
        pendingShareJson = null
        // Retries until the page has installed its share handler.
        webView.evaluateJavascript(
            "(function(p){var n=0;(function t(){if(typeof window.secxShareIncoming==='function'){window.secxShareIncoming(p)}else if(n++<120){setTimeout(t,250)}})()})(" +
            json + ")", null)
    }

    /**
     * Does nothing once the activity is finishing, so no dialog is attached to a dying window. The
     * negative button is always labelled "Not now" and may get a null action.
     */
    fun showConfirmDialog(title: String, body: String, positive: String,
                          onPositive: () -> Any?, negative: (() -> Any?)?) {
        if (isFinishing) return
        val builder = AlertDialog.Builder(this, R.style.DarkAlertDialog)
        builder.setTitle(title)
        builder.setMessage(body)
        builder.setPositiveButton(positive, DialogClickListener(onPositive, 0))
        builder.setNegativeButton("Not now", DialogClickListener(negative, 1))
        // Non-cancelable, so back or outside taps cannot dismiss the dialog without choosing a
        // button.
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * Grants only page resources whose Android permission is already held (0 is
     * PERMISSION_GRANTED); it never requests missing permissions itself. Protected media ID is
     * always granted, and unknown resources are dropped. Example: a request for video and audio
     * with only RECORD_AUDIO held grants audio alone; with neither held and nothing else asked,
     * the request is denied.
     */
    fun handlePermissionRequest(request: PermissionRequest) {
        val allowed = request.resources.mapNotNull {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.CAMERA) == 0) it else null
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.RECORD_AUDIO) == 0) it else null
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> it
                else -> null
            }
        }
        if (allowed.isEmpty()) request.deny()
        else request.grant(allowed.toTypedArray())
    }

    /**
     * Returns false only when the intent is not SEND or SEND_MULTIPLE; any share intent returns
     * true even when nothing usable is found, so onNewIntent stops routing it. Text is clipped to
     * 20000 chars and the subject to 500.
     */
    fun handleShareIntent(intent: Intent?): Boolean {
        val action = intent?.action ?: return false
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return false
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.take(20000) ?: ""
        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.take(500) ?: ""
        val uris = ArrayList<Uri>()
        if (action == Intent.ACTION_SEND) {
            val stream = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            if (stream != null) uris.add(stream)
        } else {
            val streams = IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            if (streams != null) uris.addAll(streams)
        }
        // ClipData is used only when the stream extras yielded no URI.
        if (uris.isEmpty()) {
            val clip = intent.clipData
            if (clip != null) {
                for (index in 0 until clip.itemCount) {
                    val uri = clip.getItemAt(index).uri
                    if (uri != null) uris.add(uri)
                }
            }
        }
        // Only foreign content URIs; our own FileProvider is skipped.
        val accepted = uris.filter {
            // After filtering, at most 10 URIs are kept in share order. Example: 12 shared images,
            // one from this app's own provider, leave 11, of which the first 10 are kept.
            it.scheme == "content" && it.authority != "$packageName.files"
        }.take(10)
        // An empty share still counts as handled, so it is not treated as a chat or link intent.
        if (text.isBlank() && subject.isBlank() && accepted.isEmpty()) return true
        // The import runs on a plain background thread, because reading content URIs can block.
        Thread(ShareImportTask(this, accepted, text, subject)).start()
        return true
    }

    /**
     * Keeps the splash visible for at least 1000 ms unless force is set. Example: a call 300 ms
     * after splashStartTime gives due = 700, so a task is posted for 700 ms later and the method
     * returns. Otherwise the overlay fades over 220 ms, and ActionRunnable runs when the fade
     * ends.
     */
    fun hideSplash(force: Boolean) {
        val overlay = splashView ?: return
        if (splashHidden) return
        val due = 1000L - (System.currentTimeMillis() - splashStartTime)
        if (!force && due > 0L) {
            overlay.postDelayed(MainActivityRunnable(this, 4), due)
            return
        }
        splashHidden = true
        overlay.animate().alpha(0f).setDuration(220L).withEndAction(ActionRunnable(overlay, 12, this)).start()
    }

    /**
     * Opens a 1500 ms window in which onPause treats the pause as app-caused, for example a system
     * permission dialog.
     */
    fun extendLockGrace() { lockGraceUntil = System.currentTimeMillis() + 1500 }

    /**
     * Picks the first component in OemAutostartTargets.components that resolves on this device. If
     * none resolves, it returns without setting "oem_shown", so a later call checks again. The
     * flag is set only once a target exists, before the dialog, so the prompt appears at most
     * once.
     */
    fun requestOemAutostart() {
        val prefs = getSharedPreferences("onboard", Context.MODE_PRIVATE)
        if (prefs.getBoolean("oem_shown", false)) return

        var target: Intent? = null
        for (component: ComponentName in OemAutostartTargets.components) {
            // NEW_TASK because the settings screen belongs to another app.
            val candidate = Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (packageManager.resolveActivity(candidate, 0) != null) {
                target = candidate
                break
            }
        }
        if (target == null) return

        prefs.edit().putBoolean("oem_shown", true).apply()

        // The manufacturer is lowercased with Locale.ROOT, so matching does not depend on the
        // device language; unlisted makers get the generic text.
        val body = when (Build.MANUFACTURER.lowercase(Locale.ROOT)) {
            "oneplus", "realme", "oppo" ->
                "Oppo/Realme/OnePlus: allow Auto launch / Auto startup for Messenger, and set Battery \u203a Allow background activity."
            "huawei", "honor" ->
                "Huawei/Honor: App launch \u203a Messenger \u203a Manage manually and enable Auto-launch, Secondary launch and Run in background."
            "xiaomi", "poco", "redmi" ->
                "Xiaomi/Redmi/POCO: turn ON Autostart for Messenger, then Settings \u203a Apps \u203a Messenger \u203a Battery saver \u203a No restrictions. Also lock Messenger in Recents (swipe down on its card)."
            "iqoo", "vivo" ->
                "Vivo/iQOO: allow Autostart and set Battery \u203a Background power consumption \u203a Allow for Messenger."
            "samsung" ->
                "Samsung: Battery \u203a Background usage limits \u203a remove Messenger from Sleeping apps and add it to Never sleeping apps."
            else ->
                "Allow Messenger to auto start and run in background so messages arrive when the app is closed."
        }

        // No negative action is passed, so "Not now" only closes the dialog.
        showConfirmDialog("Enable Autostart", body, "Open settings", IntentAction(this, 1, target), null)
    }

    /**
     * Only a missing handler is caught and shown as a toast; any other exception from
     * startActivity propagates.
     */
    fun openExternalLink(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears the chat's notification, then sends the id to the page once. JSONObject.quote turns
     * the id into an escaped JavaScript string literal, so quotes inside it cannot break the
     * snippet. Up to 40 retries 250 ms apart (about 10 s); errors thrown by the page handler are
     * swallowed.
     */
    fun pushPendingChat() {
        val chat = pendingChat ?: return
        pendingChat = null
        ChatNotifier.clearChat(this, chat)
        val chatJson = JSONObject.quote(chat)
        webView.evaluateJavascript(
            "(function(c){var n=0;(function t(){if(typeof window.startChatWith==='function'){try{window.startChatWith(c)}catch(e){}}else if(n++<40){setTimeout(t,250)}})()})(" +
            chatJson + ")", null)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The && guard makes this a no-op when the page has not defined the theme hook.
        webView.evaluateJavascript("window.__secxThemeReport&&window.__secxThemeReport(true)", null)
    }

    /**
     * installSplashScreen must run before super.onCreate for the androidx splash screen to take
     * effect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)

        splash.setKeepOnScreenCondition(DelayedAction(2))
        splash.setOnExitAnimationListener(DelayedAction(1))

        // Content is drawn behind the system bars, and the insets listener on contentRoot receives
        // the bar sizes.
        enableEdgeToEdge()

        if (Build.VERSION.SDK_INT >= 29) { SessionHelper.relaxStatusBar(window); SessionHelper.relaxNavigationBar(window) }

        setContentView(R.layout.activity_main)
        topInsetView = findViewById(R.id.topInsetView)
        bottomInsetView = findViewById(R.id.bottomInsetView)

        val contentRoot = findViewById<View>(R.id.contentRoot)
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, MainActivityCallbacks<Any>(this, 0))

        webView = findViewById(R.id.webView)
        fullscreenContainer = findViewById(R.id.fullscreenContainer)

        // The presence of "bg" decides whether stored colors are used; a missing "top" or "bottom"
        // still falls back to the night-mode default.
        val prefs = getSharedPreferences("theme", Context.MODE_PRIVATE)
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val defaultColor = if (nightMode == Configuration.UI_MODE_NIGHT_YES) 0xFF0A1628.toInt() else android.graphics.Color.WHITE
        val initialColors = if (prefs.contains("bg")) ThemeColors(
            prefs.getInt("top", defaultColor),
            prefs.getInt("bottom", defaultColor),
            prefs.getInt("bg", defaultColor)
        ) else ThemeColors(defaultColor, defaultColor, defaultColor)
        applyThemeColors(initialColors)

        // Brand splash only on a fresh start that is not an answer-call launch.
        if (savedInstanceState == null && intent?.action != "com.galrirel.app.ANSWER_CALL") {
            val splashColors = if (prefs.contains("bg")) ThemeColors(
                prefs.getInt("top", defaultColor), prefs.getInt("bottom", defaultColor), prefs.getInt("bg", defaultColor)
            ) else ThemeColors(defaultColor, defaultColor, defaultColor)
            // Clickable so touches during the splash do not reach the WebView underneath.
            val overlay = FrameLayout(this)
            overlay.setBackgroundColor(splashColors.bg)
            overlay.isClickable = true
            // The 132 dp logo size in pixels; at density 3.0 it is 396 px.
            val size = (132 * resources.displayMetrics.density).toInt()
            val icon = ImageView(this).apply {
                setImageResource(R.drawable.ic_splash_logo)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "Messenger"
            }
            overlay.addView(icon, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
            // addContentView stacks the overlay above the inflated layout, covering it completely.
            addContentView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            splashView = overlay; splashStartTime = System.currentTimeMillis()
            // A task is posted 3000 ms after the splash appears, independent of page progress.
            overlay.postDelayed(MainActivityRunnable(this, 2), 3000L)
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        WebView.setWebContentsDebuggingEnabled(false)

        // With multiple windows supported, window.open goes to the WebChromeClient's
        // onCreateWindow instead of replacing the current page. textZoom 100 ignores the system
        // font scale.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            textZoom = 100
            userAgentString = ApiClient.getUserAgent(this@MainActivity)
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(webView.settings, false)
        }
        // Keeps the WebView from auto-darkening the page, whose own colors drive applyThemeColors.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.settings, false)
        }
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.isHapticFeedbackEnabled = false
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        webView.setOnLongClickListener(WebLongClickListener(this))

        // Any failure while setting up service-worker interception is ignored, and the page still
        // loads without it.
        try {
            val swController = ServiceWorkerController.getInstance()
            ServiceWorkerHelper.useDefaultCache(swController.serviceWorkerWebSettings)
            ServiceWorkerHelper.allowContentAccess(swController.serviceWorkerWebSettings)
            swController.setServiceWorkerClient(AssetServiceWorkerClient(this))
        } catch (_: Throwable) {}

        // One bridge instance registered under three names used by the web app.
        val appBridge = AppBridge(this)
        webView.addJavascriptInterface(appBridge, "GalriRelAndroid")
        webView.addJavascriptInterface(appBridge, "AndroidBridge")
        webView.addJavascriptInterface(appBridge, "SecXApp")
        // A separate object from AppBridge, exposed under its own name.
        webView.addJavascriptInterface(BiometricBridge(this), "SecXNative")

        webView.webViewClient = ShellWebViewClient(this, 0)
        webView.webChromeClient = MainWebChromeClient(this)
        webView.setDownloadListener(ShellDownloadListener(this))

        // Intent data is used as the start URL only when it is on the own host; anything else
        // falls back to the site root.
        var startUrl = intent?.data?.takeIf { isOwnHost(it) }?.toString() ?: "https://messenger.example/"

        pendingChat = intent?.getStringExtra("chat")

        // For an answer-call launch, the call is passed as query parameters of the first load and
        // cleared so it is not answered again. Uri.encode escapes the values, so an id "a b"
        // becomes "a%20b".
        if (intent?.action == "com.galrirel.app.ANSWER_CALL") {
            handleAnswerCallIntent(intent)
            pendingCall?.let { call ->
                val callId = call.first
                val callFrom = call.second
                startUrl = "https://messenger.example/?answer_call=" + Uri.encode(callId) +
                        "&answer_from=" + Uri.encode(callFrom)
                pendingCall = null
            }
        }

        // Restoring first means a restored page keeps its URL and the start URL is loaded only
        // when nothing was restored.
        if (savedInstanceState != null) webView.restoreState(savedInstanceState)
        if (webView.url == null) webView.loadUrl(startUrl)

        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, MainBackCallback(this))

        BroadcastRegistry.sendAction(this, null)
        // A second task is scheduled 3000 ms after setup, posted on the WebView.
        webView.postDelayed(MainActivityRunnable(this, 1), 3000L)

        // A restored instance already handled its share intent.
        if (savedInstanceState == null) handleShareIntent(intent)
    }

    /**
     * Returns without changing anything when either extra is missing. Otherwise it stores the
     * call, shows the activity over the lock screen and turns the screen on (API 27+), and tries
     * to dismiss the keyguard (API 26+). If RECORD_AUDIO is not held, it extends the lock grace
     * before launching the permission dialog, so the pause it causes does not fire the lock hook.
     */
    fun handleAnswerCallIntent(intent: Intent) {
        val callId = intent.getStringExtra("call_id") ?: return
        val from = intent.getStringExtra("call_from") ?: return
        CallNotifier.mainHandler.post(MainActivityRunnable(this, 0))
        pendingCall = Pair(callId, from)

        if (Build.VERSION.SDK_INT >= 27) {
            WindowFlags.showMainOverLockscreen(this)
            WindowFlags.turnMainScreenOn(this)
        }
        callAnswerPending = true
        try {
            val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (Build.VERSION.SDK_INT >= 26 && km.isKeyguardLocked) KeyguardHelper.dismissKeyguard(km, this)
        } catch (_: Throwable) {}
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != 0) {
            extendLockGrace()
            permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread, including JavaScript bridge
     * calls.
     */
    fun showToast(value: String) = runOnUiThread(BiometricTask(this, value, 1))

    /**
     * setIntent makes getIntent return this newest intent. Routing order is answer-call, then
     * share, then a "chat" extra, then an own-host link; any other intent is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        if (intent.action == "com.galrirel.app.ANSWER_CALL") {
            handleAnswerCallIntent(intent)
            // When the page is ready and not offline, the call is answered in-page. Otherwise the
            // answer URL is loaded, which also replaces the offline page.
            if (appReady && !offlineShown) {
                answerPendingCall()
            } else {
                val call = pendingCall
                if (call != null) {
                    val id = call.first
                    val from = call.second
                    webView.loadUrl("https://messenger.example/?answer_call=" + Uri.encode(id) + "&answer_from=" + Uri.encode(from))
                    pendingCall = null
                }
            }
            return
        }

        if (handleShareIntent(intent)) return

        val chat = intent.getStringExtra("chat")
        if (chat != null) {
            pendingChat = chat
            if (appReady) pushPendingChat()
        } else intent.data?.takeIf { isOwnHost(it) }?.let {
            val u = it.toString()
            webView.loadUrl(u)
        }
    }

    /**
     * Decides lockPaused before notifying the page. A permission flow, open file picker, pending
     * web permission request or active grace window all skip the lock-pause hook. Cookies are
     * flushed so the session survives if the process is killed while in the background.
     */
    override fun onPause() {
        App.inForeground = false
        lockPaused = permissionFlowActive || fileChooserCallback != null || pendingPermissionRequest != null ||
            System.currentTimeMillis() < lockGraceUntil
        if (!lockPaused) webView.evaluateJavascript("window.secxAppLockPause&&window.secxAppLockPause()", null)
        CookieManager.getInstance().flush()
        if (!keepWebViewRunning) webView.onPause()
        super.onPause()
    }

    /**
     * Mirrors onPause. If the pause hook was skipped, the resume hook is skipped too. Resetting
     * lockGraceUntil stops an old grace window from covering a later pause.
     */
    override fun onResume() {
        super.onResume()
        App.inForeground = true
        webView.onResume()
        BroadcastRegistry.sendAction(this, null)

        if (lockPaused) lockPaused = false
        else webView.evaluateJavascript(
            "window.secxAppLockResume&&window.secxAppLockResume()", null)
        lockGraceUntil = 0L

        WebAssetCache.triggerSync(this, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved into the same bundle that onCreate passes to restoreState.
        webView.saveState(outState)
    }

    /**
     * Once the activity is no longer visible, it reverts the lock-screen flags set for an answered
     * call and clears the marker so this happens once.
     */
    override fun onStop() {
        super.onStop()
        if (callAnswerPending && !keepWebViewRunning && Build.VERSION.SDK_INT >= 27) {
            WindowFlags.hideMainOverLockscreen(this)
            WindowFlags.turnMainScreenOff(this)
            callAnswerPending = false
        }
    }

    /**
     * First step of the onboarding chain. On API 34+ without full-screen intent access, it asks
     * once, tracked by "fsi_asked", and stops there. Otherwise it continues with
     * requestBatteryExemption.
     */
    fun requestFullScreenIntentPermission() {
        val prefs = getSharedPreferences("onboard", Context.MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= 34) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!nm.canUseFullScreenIntent() && !prefs.getBoolean("fsi_asked", false)) {
                prefs.edit().putBoolean("fsi_asked", true).apply()
                showConfirmDialog(
                    "Show incoming calls",
                    "Allow Messenger to show incoming calls on the full screen, even when your phone is locked.",
                    "Allow",
                    SettingsLauncher(this, 0),
                    SettingsLauncher(this, 1),
                )
                return
            }
        }
        requestBatteryExemption()
    }

    /**
     * Sends the stored call to the page once, with both values quoted as JavaScript string
     * literals. Up to 60 retries 200 ms apart (about 12 s), then the call is dropped silently.
     */
    fun answerPendingCall() {
        val call = pendingCall ?: return
        val id = call.first
        val from = call.second
        pendingCall = null
        val idJson = JSONObject.quote(id)
        val fromJson = JSONObject.quote(from)
        webView.evaluateJavascript(
            "(function(c,f){var n=0;(function t(){if(typeof window.__secAnswerCall==='function'){" +
            "window.__secAnswerCall(c,f)}else if(n++<60){setTimeout(t,200)}})()})(" + idJson + "," + fromJson + ")",
            null)
    }

    /**
     * Paints the window, root, inset strips and WebView. A light top or bottom color switches the
     * matching bar to dark icons.
     */
    fun applyThemeColors(colors: ThemeColors) {
        window.decorView.setBackgroundColor(colors.bg)
        findViewById<View>(R.id.contentRoot).setBackgroundColor(colors.bg)
        topInsetView.setBackgroundColor(colors.top)
        bottomInsetView.setBackgroundColor(colors.bottom)
        webView.setBackgroundColor(colors.bg)

        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        ctrl.isAppearanceLightStatusBars = ColorTools.isLight(colors.top)
        ctrl.isAppearanceLightNavigationBars = ColorTools.isLight(colors.bottom)

        // From API 35 the system draws the bars itself.
        if (Build.VERSION.SDK_INT < 35) {
            // Below API 26 the navigation bar cannot show dark icons, so a light bottom color gets
            // an opaque black bar to keep the buttons visible.
            window.statusBarColor = 0x00000000
            window.navigationBarColor =
                if (Build.VERSION.SDK_INT < 26 && ColorTools.isLight(colors.bottom)) 0xFF000000.toInt() else 0x00000000
        }
    }

    companion object {
        @JvmStatic
        fun isOwnHost(uri: Uri?): Boolean {
            val host = uri?.host ?: return false
            val lower = host.lowercase(Locale.ROOT)
            return lower == "messenger.example" || lower == "www.messenger.example"
        }

        // Page permission requests carry the page's origin; only the own host is trusted.
        @JvmStatic
        fun isTrustedOrigin(origin: Uri?): Boolean = isOwnHost(origin)

        // The web clients' name for the own-host check.
        @JvmStatic
        fun isHomeSiteUrl(uri: Uri?): Boolean = isOwnHost(uri)

        @JvmStatic
        fun hideFullscreenView(activity: MainActivity) {
            activity.customView?.let { activity.fullscreenContainer.removeView(it) }
            activity.customView = null
            activity.fullscreenContainer.visibility = View.GONE
            activity.customViewCallback?.onCustomViewHidden()
            activity.customViewCallback = null
        }

        @JvmStatic
        fun routeCallAudio(activity: MainActivity, speakerOn: Boolean) {
            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    if (speakerOn) {
                        val speaker = am.availableCommunicationDevices
                            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        if (speaker != null) am.setCommunicationDevice(speaker)
                    } else am.clearCommunicationDevice()
                } else {
                    @Suppress("DEPRECATION")
                    am.isSpeakerphoneOn = speakerOn
                }
            } catch (_: Throwable) {}
        }

        // Serves files of a share intent at /__secx_share/<token>/<index> on the own host.
        @JvmStatic
        fun resolveShareResponse(activity: MainActivity, uri: Uri?): WebResourceResponse? {
            if (uri == null || !isOwnHost(uri)) return null
            val segments = uri.pathSegments
            if (segments.size != 3 || segments[0] != "__secx_share") return null
            val files = activity.sharedItemsByToken[segments[1]]
            if (files != null) {
                val index = segments[2].toIntOrNull() ?: -1
                val item = files.getOrNull(index)
                if (item != null) {
                    return try {
                        val file = item.file
                        val mimeType = item.mimeType
                        val headers = mapOf(
                            "Cache-Control" to "no-store",
                            "Content-Length" to file.length().toString()
                        )
                        WebResourceResponse(mimeType, null, 200, "OK", headers, FileInputStream(file))
                    } catch (_: Throwable) {
                        null
                    }
                }
            }
            // Empty body, not cached, for any share path that names no stored file.
            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)))
        }

        @JvmStatic
        fun showOfflinePage(activity: MainActivity) {
            if (activity.offlineShown) return
            val cm = activity.getSystemService(ConnectivityManager::class.java)
            @Suppress("DEPRECATION")
            val network = cm?.activeNetworkInfo
            @Suppress("DEPRECATION")
            val online = network != null && network.isConnected
            activity.offlineShown = true
            activity.appReady = true
            activity.hideSplash(true)
            val prefs = activity.getSharedPreferences("theme", Context.MODE_PRIVATE)
            val defaultColor = if ((activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES) 0xFF0A1628.toInt() else android.graphics.Color.WHITE
            val colors = if (prefs.contains("bg")) ThemeColors(
                prefs.getInt("top", defaultColor), prefs.getInt("bottom", defaultColor), prefs.getInt("bg", defaultColor)
            ) else ThemeColors(defaultColor, defaultColor, defaultColor)
            val bg = colors.bg
            // Alpha is masked off before formatting: white (0xFFFFFFFF) becomes "#FFFFFF", sent
            // encoded as %23FFFFFF. Text and accent colors are picked by whether the background is
            // light.
            val query = "?bg=" + Uri.encode(String.format("#%06X", 0xFFFFFF and bg)) +
                "&fg=" + Uri.encode(if (ColorTools.isLight(bg)) "#0B1630" else "#E9EDEF") +
                "&ac=" + Uri.encode(if (ColorTools.isLight(bg)) "#1E90FF" else "#38A4FF") +
                "&net=" + (if (online) "1" else "0")
            activity.webView.loadUrl("file:///android_asset/offline.html$query")
            // The same background is used for the top, bottom and page so the offline page fills
            // the screen in one color.
            activity.applyThemeColors(ThemeColors(bg, bg, bg))
        }
    }
}

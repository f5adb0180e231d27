/*
 * Runs a foreground service that drives a WebView-backed Processor, keeps one status notification
 * in step with login, network, overlay-permission, pause and lifecycle state, and shows overlay
 * windows through the WindowManager: a processing panel with a banner ad, a quick-settings view
 * and a carousel picker. onStartCommand sets up preferences, the API session, notification
 * channels and the foreground notification. It then starts the loader, after session validation on
 * a boot-time start, sizes the overlays to the screen and registers for connectivity events.
 * Callbacks from the loader, the overlay views and InternetAvailability change shared flags and
 * then call updateNotification, which picks one message by fixed priority. stopService tears
 * everything down, and a notification tap comes back as a broadcast to the inner receiver.
 */
package galtetix.ig.service

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.VibrationEffect
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.api.ApiClient
import app.api.request.ToggleListener
import app.callback.BitmapMapCallback
import app.callback.IntArrayCallback
import app.callback.PausableMedia
import app.callback.StateCallback
import app.callback.TickListener
import app.carousel.CarouselView
import app.carousel.LoginAnimationView
import app.carousel.QuickSettingsView
import app.log.Logger
import app.log.Prefs
import app.media2.InternetAvailability
import app.media2.MediaKind
import app.media2.WebLoadListener
import app.playback.AdEventListener
import app.playback.CarouselDismissListener
import app.playback.CustomBinder
import app.playback.NotificationClickHandler
import app.playback.PlaybackListener
import app.playback.ServiceApi
import app.processor.ActionListener
import app.processor.Processor
import app.util.ScreenUtils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.LinkedHashMap
import java.util.Random
import kotlin.math.roundToInt
import galtetix.ig.R
import galtetix.ig.activities.AuthenticationActivity
import galtetix.ig.views.UpProcessingView

/**
 * The one instance is handed to the binder, the Processor, the overlay views, the carousel dismiss
 * listener and InternetAvailability, so all of their callbacks land on the same shared fields.
 */
class FgService : Service() , ServiceApi, StateCallback, PausableMedia, InternetAvailability.Callbacks, ActionListener,
    BitmapMapCallback, TickListener, WebLoadListener {

    private val logTag = "GalteTix Service"
    val adsTag = "Ads"
    /**
     * onBind returns this same binder to every client, which then reaches the ServiceApi methods
     * such as setCallback and getServiceState.
     */
    private val binder = CustomBinder(this)

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    private lateinit var layoutInflater: LayoutInflater
    private lateinit var masterOverlayLayout : FrameLayout
    private lateinit var adView: AdView
    private lateinit var adViewLayoutParams: FrameLayout.LayoutParams
    private lateinit var adRequest : AdRequest
    private lateinit var upProcessingView: UpProcessingView
    lateinit var quickSettingsView: QuickSettingsView
    lateinit var carouselPickerView: CarouselView

    private lateinit var notificationBuilder: NotificationCompat.Builder
    lateinit var notificationManager: NotificationManager

    /**
     * Moves from STOPPED to STARTING in onStartCommand, to STARTED in onWebLoadComplete, to
     * STOPPING in onStopSelected and back to STOPPED at the end of stopService; updateNotification
     * and getServiceState read it.
     */
    private var serviceState = LoginAnimationView.ServiceState.SERVICE_STOPPED
    private val clickReceiver = NotificationClickBroadcastReceiver()
    private lateinit var upIntent: Intent
    private var hideIntent: Intent? = null
    /**
     * Read from the "isStartUp" extra; when a sticky restart delivers a null intent, the previous
     * value is kept.
     */
    private var startUp = false

    /**
     * Always points at the newest ticker coroutine, because runTicker reassigns it on every cycle;
     * stopService cancels it.
     */
    private var tickerJob: Job? = null
    /**
     * Used both as the id of the foreground notification and, as a string, as the id of the
     * channel that notificationBuilder posts to.
     */
    val notificationId = 1467
    private val channelId = 4568
    private var foregroundNotification: Notification? = null
    private var notificationChannel: NotificationChannel? = null

    private var apiClient: ApiClient? = null

    private var statusCallback: PlaybackListener? = null
    var windowManager: WindowManager? = null
    var upProcessingLayoutParams: WindowManager.LayoutParams? = null
    var quickSettingsLayoutParams: WindowManager.LayoutParams? = null
    private var carouselLayoutParams: WindowManager.LayoutParams? = null

    private var actionBarSize = 0
    private var screenHeight = 0
    private var screenWidth = 0
    /**
     * Fraction of screen height given to the processing panel; with a screen height of 2000 px the
     * panel is 580 px tall and the ad's bottom margin is 5% of that, 29 px.
     */
    private val overlayScale = 0.29

    private var notificationTitle = ""
    private var notificationText = ""
    var overlayVisible = true
    /**
     * A permission result that differs from overlayVisible waits here; onAvailable or
     * onUnavailable copies it into overlayVisible.
     */
    private var pendingOverlayVisible = true
    /**
     * False means a change is waiting in pendingOverlayVisible; true means nothing is waiting.
     */
    private var overlayVisibilityPending = true
    /**
     * Set true by onUnavailable and false by onAvailable, so it records whether the last network
     * event was a loss; it starts true, so the first onAvailable counts as a change.
     */
    private var showOverlay = true
    /** Whether the user had paused before the last offline event; that pause outlasts the network's return. */
    private var pausedBeforeOffline = false

    /**
     * Set by onConnectionFailed and cleared only by onWebLoadComplete.
     */
    var connectionFailed = false
    var loggedOut = false
    private var stopRequested = false
    /**
     * Changed only by onPauseToggled, which flips it.
     */
    var paused = false

    private var webLoader: Processor? = null
    /**
     * Starts false, so the notification shows the no-Internet text until the first onAvailable
     * arrives.
     */
    private var networkAvailable = false

    private val clickCallback: ClickCallback = object : ClickCallback {
        override fun onClick() = notificationClick()
    }

    /** SERVICE */

    override fun onCreate() {
        // Logs a screen_view analytics event once for each creation of the service.
        super.onCreate()
        val params = Bundle()
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
        params.putString("screen_name", "BackgroundService")
        params.putString("screen_class", "BackgroundService")
        mFirebaseAnalytics.logEvent("screen_view", params)
    }

    override fun onBind(intent: Intent?): IBinder? {
        Logger.debug(logTag, "onBind: BIND")
        return binder
    }

    /**
     * Also tells the bound client the service stopped when the system destroys it without going
     * through stopService.
     */
    override fun onDestroy() {
        Logger.debug(logTag, "onDestroy: DESTROY")
        statusCallback?.onStopped()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The action bar height in pixels becomes the vertical offset of the processing panel.
        val actionBarSizeFloat = resources.getDimension(R.dimen.action_bar_default_height)
        actionBarSize = actionBarSizeFloat.roundToInt()
        if (intent != null) startUp = intent.getBooleanExtra("isStartUp", false)
        Logger.error(logTag, "onStartCommand: ACTION BAR SIZE: $actionBarSize")

        Random().nextInt()

        clickReceiver.clickCallback = clickCallback

        // Listens for the same action that the notification's PendingIntent broadcasts, so a tap
        // reaches notificationClick.
        registerReceiver(clickReceiver, IntentFilter("galtetix.ig.service.FgService.UP_HIMITSU"))

        // onOpenApp may add CLEAR_TASK to this intent, and that flag then stays on for later
        // launches.
        upIntent = Intent(this, AuthenticationActivity::class.java).apply { this.flags = Intent.FLAG_ACTIVITY_NEW_TASK }

        Logger.error(logTag, "Service: STARTING")

        val apiFactory = ApiClient.factory
        // The factory must be initialised before its instance is read a few lines below.
        apiFactory.init(applicationContext)

        // Creates the shared preferences holder and its editor
        val prefs = Prefs()
        // Prefs.instance must be set before the session lookup below and before loggedOut calls
        // clearSession.
        Prefs.instance = prefs
        prefs.sharedPreferences = applicationContext.getSharedPreferences("Galtetix-69", Context.MODE_PRIVATE)
        Prefs.instance.editor = Prefs.instance.sharedPreferences.edit()

        apiClient = apiFactory.instance
        val mrpoopybutthole = Prefs.instance.getString("mrpoopybutthole")
        apiClient?.updateSession("Galtetix-69", mrpoopybutthole)

        serviceState = LoginAnimationView.ServiceState.SERVICE_STARTING

        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        /** NOTIFICATION CHANNELS */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            val channelName = this.getString(R.string.app_name)

            val updateChannel = NotificationChannel(notificationId.toString(), channelName, NotificationManager.IMPORTANCE_MIN)
            notificationManager.createNotificationChannel(updateChannel)

            val playbackChannel = NotificationChannel(notificationId.toString(), channelName, NotificationManager.IMPORTANCE_UNSPECIFIED)
            notificationManager.createNotificationChannel(playbackChannel)

            notificationChannel = NotificationChannel(channelId.toString(), "${channelName}2", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(notificationChannel!!)

        }

        hideIntent = Intent("galtetix.ig.service.FgService.UP_HIMITSU")
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
        // replaces its extras.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, hideIntent!!, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder = NotificationCompat.Builder(applicationContext, notificationId.toString())

        notificationBuilder.run {
            setLocalOnly(false)
            setContentTitle("GalteTix is starting")
            setContentText("Tap to access Quick Settings.")
            setSmallIcon(R.drawable.notification_icon)
            setPriority(NotificationCompat.PRIORITY_MIN)
            setContentIntent(pendingIntent)

        }

        // Build the notification as an Android foreground service.
        foregroundNotification = notificationBuilder.build()
        // Assigning the field replaces every flag the builder set with FLAG_FOREGROUND_SERVICE
        // alone.
        foregroundNotification?.flags = Notification.FLAG_FOREGROUND_SERVICE
        // updateNotification later reposts under the same notificationId, so it replaces this
        // notification instead of adding another.
        startForeground(notificationId, foregroundNotification)

        // On a boot-time start, the session is validated first when online. Offline, the loader
        // starts, and onPauseToggled toggles paused from false to true so it waits for the network.
        if(startUp){

            // The connectivity check and validation run off the main thread; the result hops back
            // to Main because startWebLoader creates a WebView, which has to be built on the UI
            // thread.
            CoroutineScope(Dispatchers.IO).launch {
                if(InternetAvailability.isInternetAvailable()){
                    apiClient?.accountApi?.validate(object : ToggleListener {

                        override fun onToggle(toggleState: Boolean) {

                            CoroutineScope(Dispatchers.Main).launch {
                                if(toggleState){
                                    startWebLoader()
                                }  else {
                                    // An invalid session clears it and stops the service through
                                    // loggedOut.
                                    loggedOut()
                                }
                            }
                        }

                    })
                } else {

                    // This coroutine is queued on the main thread, which is still inside
                    // onStartCommand, so it runs only after quickSettingsView, which
                    // onPauseToggled touches, has been built.
                    CoroutineScope(Dispatchers.Main).launch {
                        startWebLoader()
                        onPauseToggled()
                    }
                }

            }
        } else startWebLoader()

        // The point is filled only on the pre-API-30 path.
        val point = Point()/** initOverlay */

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager?

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            val windowMetrics = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics

            screenWidth = windowMetrics.bounds.width()
            screenHeight = windowMetrics.bounds.height()

        } else {

            windowManager?.defaultDisplay?.getRealSize(point)
            screenHeight = point.y
            screenWidth = point.x

        }

        Logger.debug(logTag, "initOverlay: $screenHeight $screenWidth")

        layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent; the whole layout, with the ad inside it, is added to the
        // WindowManager as one window in showView.
        masterOverlayLayout = layoutInflater.inflate(R.layout.overlay_layout, null) as FrameLayout
        upProcessingView = masterOverlayLayout.findViewById<UpProcessingView>(R.id.up_processing_view)!!
        adView = AdView(this).apply { adSize = AdSize.BANNER }
        // Scales the banner to the full screen width while keeping its aspect ratio: a 320×50
        // banner on a 1080 px wide screen gets 50/320×1080 = 168 px.
        val height = (adView.adSize.height.toDouble() / adView.adSize.width * screenWidth).toInt()
        adViewLayoutParams = FrameLayout.LayoutParams(screenWidth, height).apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = (screenHeight * overlayScale * 0.05).toInt()
        }
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        masterOverlayLayout.addView(adView, adViewLayoutParams)
        adView.adListener = AdEventListener(this@FgService)
        // The same request is reused for every loadAd call in showView.
        adRequest = AdRequest.Builder().build()

        Logger.error(adsTag, "Current AdUnit SIZE: ${adView.adSize} ID: ${adView.adUnitId}")

        upProcessingView.setViewCallback(this)
        upProcessingView.setControlCallback(this)

        // On the boot-time path webLoader is normally still null here, and startWebLoader attaches
        // the view itself once it runs.
        webLoader?.callback = upProcessingView
        quickSettingsView = QuickSettingsView(applicationContext).apply { setQsListener(this@FgService) }

        // Not focusable and not touch-modal, so the overlays never take the keyboard and touches
        // outside them reach the windows underneath.
        val overlayFlags = FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or FLAG_LAYOUT_NO_LIMITS or
                FLAG_LAYOUT_IN_SCREEN or FLAG_NOT_TOUCH_MODAL or FLAG_NOT_FOCUSABLE

        quickSettingsLayoutParams = WindowManager.LayoutParams(screenWidth, screenHeight, 0, 0,
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TYPE_APPLICATION_OVERLAY
            else TYPE_SYSTEM_ALERT, overlayFlags, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP }

        // With BOTTOM gravity the y value is measured up from the bottom edge, so the panel sits
        // one action bar height above the bottom of the screen.
        upProcessingLayoutParams = WindowManager.LayoutParams(screenWidth, (screenHeight * overlayScale).toInt(), 0, actionBarSize,
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TYPE_APPLICATION_OVERLAY
            else TYPE_SYSTEM_ALERT, overlayFlags, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.BOTTOM }

        // Built now but added to the screen only in onMapReady.
        carouselPickerView = CarouselView(applicationContext)
        carouselLayoutParams = WindowManager.LayoutParams(screenWidth, screenHeight, 0, 0,
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TYPE_APPLICATION_OVERLAY
            else TYPE_SYSTEM_ALERT, overlayFlags, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP }

        // networkAvailable is still false at this point, so the starting text is replaced by the
        // no-Internet text.
        updateNotification()

        // Registered last, so network callbacks always find notificationBuilder and
        // quickSettingsView already built.
        InternetAvailability.start()
        InternetAvailability.addListener(this)

        // The system may restart the service, and then onStartCommand runs again with a null
        // intent.
        return Service.START_STICKY
    }

    /** ACTIVITY CALLBACKS */

    override fun setCallback(listener: PlaybackListener) { statusCallback = listener }
    override fun getServiceState(): LoginAnimationView.ServiceState = serviceState
    /**
     * Removal is posted to the main thread, so hideView can be called from any thread.
     */
    override fun hideView() {
        CoroutineScope(Dispatchers.Main).launch { removeOverlayLayout() }
    }
    override fun close() = stopService()
    override fun onUnavailable() {
        // The permission check only queues a coroutine, so its result may not be recorded yet; the
        // check below applies whatever is already waiting.
        checkOverlayPermission()

        networkAvailable = false
        // Pauses only when coming from online and not already paused, because onPauseToggled toggles
        // rather than sets.
        if(!showOverlay) pausedBeforeOffline = paused
        if(!showOverlay && !paused) onPauseToggled()
        // Refreshes the notification when the network state really changed, when overlay
        // permission is missing, or when a permission change is waiting. For example, online and
        // not paused: pausedBeforeOffline becomes false, the loader is paused, and the no-Internet
        // text appears.
        if(!showOverlay || !overlayVisible || !overlayVisibilityPending){
            if(!overlayVisibilityPending){
                overlayVisible = pendingOverlayVisible
                overlayVisibilityPending = true
            }
            updateNotification()
        }
        showOverlay = true
    }

    override fun onAvailable() {
        checkOverlayPermission()
        networkAvailable = true
        // After the boot-time offline start, paused is true and pausedBeforeOffline is false, so
        // the first onAvailable resumes; a pause made by the user before going offline is left in
        // place.
        if(showOverlay && paused && !pausedBeforeOffline) onPauseToggled()
        if(showOverlay || !overlayVisible || !overlayVisibilityPending){
            if(!overlayVisibilityPending){
                overlayVisible = pendingOverlayVisible
                overlayVisibilityPending = true
            }
            updateNotification()
        }
        showOverlay = false
    }

    /**
     * Any carousel already on screen is removed first, and the error when none is attached is
     * ignored; nothing happens until carouselLayoutParams has been built.
     */
    override fun onMapReady(bitmaps: LinkedHashMap<Bitmap, MediaKind>, callback: IntArrayCallback) {
        val carouselDismissListener = CarouselDismissListener(this, callback)
        carouselLayoutParams?.run {
            windowManager?.run {
                try {  removeView(carouselPickerView)
                } catch (e: Exception) { }
                carouselPickerView.setItems(bitmaps, isActive(), carouselDismissListener)
                addView(carouselPickerView, carouselLayoutParams)
            }
        }
    }

    /**
     * Resets the quick-settings view's animation and pause fields, so the next time it is shown it
     * starts from a fresh state.
     */
    override fun onDismiss() {
        quickSettingsView.run {
            startTime = 0L
            closing = false
            actionFired = false
            paused = false
            pauseStartTime = System.currentTimeMillis()
            pauseInitialized = false
            animatingPause = false
            canToggle = true
            pauseProgress = 1.0
        }

        removeQuickSettingsView()
        // stopRequested is set by onStopSelected, or by onOpenApp while logged out or after a
        // failed connection.
        if(stopRequested){
            // stopRequested is never reset, so once it is set, each later onDismiss stops the
            // service again.
            stopService()
            statusCallback?.onStoppedFromQuickSettings()
        }
    }

    /**
     * Flips rather than sets, so callers must check the current value first, as the network
     * callbacks do; the loader's stopped flag follows paused.
     */
    override fun onPauseToggled() {
        paused = !paused
        webLoader?.run { stopped = paused }
        quickSettingsView.setPauseClicked(paused)
        updateNotification()
    }

    override fun onCloseSelected() {
        // Empties the loader's queue and flags a cancel; the vibration uses VibrationEffect on API
        // 26 and later and the older duration overload before that.
        webLoader?.run {
            queue.clear()
            cancelRequested = true

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // cancelVibrationMillis is the vibration length in milliseconds.
                vibrator.vibrate(VibrationEffect.createOneShot(cancelVibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE))
            } else vibrator.vibrate(cancelVibrationMillis)
        }
    }

    override fun onWebLoadComplete() {
        Logger.debug(logTag, "onWebLoadComplete: REALLY STARTED")
        connectionFailed = false
        statusCallback?.onReady()
        // STARTED is set before the notification refresh, so the running text can appear if no
        // higher-priority state applies.
        serviceState = LoginAnimationView.ServiceState.SERVICE_STARTED

        updateNotification()
    }
    override fun onWebLoadFailed(reason: String) {
        Logger.debug(logTag, "onWebLoadFailed: FAILED")
        statusCallback?.onError(reason)
        // Starts connectivity monitoring again after a failed load.
        InternetAvailability.start()
    }

    /**
     * Passed to the carousel in onMapReady; the result is ScreenUtils' tablet check.
     */
    override fun isActive(): Boolean { return ScreenUtils.isTablet(applicationContext) }

    /** QS LISTENER */

    override fun loggedOut() {
        loggedOut = true
        Prefs.instance.clearSession()
        updateNotification()
        statusCallback?.onLoggedOut()

        FirebaseAnalytics.getInstance(applicationContext).logEvent("logout_unknown", Bundle())

        val logoutIntent = Intent(this, AuthenticationActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        val logout = PendingIntent.getActivity(this, 0, logoutIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // The secondary channel exists only on API 26 and later, which is exactly when
        // notificationChannel is non-null.
        val logoutChannelId = if(notificationChannel != null) channelId.toString()
        else notificationId.toString()

        val notificationBuilder = NotificationCompat.Builder(this, logoutChannelId)
        notificationBuilder.setSmallIcon(R.drawable.notification_icon)
        notificationBuilder.setContentTitle("You have been logged out!")
        notificationBuilder.setContentText("Click here to log back in to use GalteTix.")
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
        notificationBuilder.setContentIntent(logout)
        notificationBuilder.setAutoCancel(true)

        // The order matters: stopService removes the foreground notification, cancelAll clears
        // anything left over, and only then is the logged-out notice posted under id 1, so the
        // cancel cannot remove it.
        CoroutineScope(Dispatchers.Main).launch {
            stopService()

            val compatNotifier = NotificationManagerCompat.from(applicationContext)
            compatNotifier.cancelAll()

            val notification = notificationBuilder.build()
            compatNotifier.notify(1, notification)
        }
    }
    override fun onConnectionFailed() {
        connectionFailed = true
        updateNotification()
    }
    /** UP LISTENER */

    override fun onOpenApp() {
        quickSettingsView.startClosing()
        // Only after logout or a failed connection does the app open with a cleared task;
        // stopRequested then makes the dismiss below stop the service.
        if(loggedOut || connectionFailed){
            upIntent.run {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                stopRequested = true
            }
        }
        startActivity(upIntent)

        // Waits 500 ms so the activity is launching before onDismiss removes the quick-settings view.
        CoroutineScope(Dispatchers.IO).launch {
            delay(500)
            withContext(Dispatchers.Main) { onDismiss() }
        }
    }

    /**
     * Only marks the stop; stopService runs later in onDismiss, which checks stopRequested once
     * the view has closed.
     */
    override fun onStopSelected() {
        serviceState = LoginAnimationView.ServiceState.SERVICE_STOPPING
        updateNotification()
        quickSettingsView.startClosing()
        stopRequested = true
    }
    override fun onDoneSelected(){
        quickSettingsView.startClosing()
    }
    /**
     * Returns silently until the layout params and window manager exist; the overlay is removed
     * before it is re-added because adding a view that is already attached throws; each show loads
     * a fresh ad.
     */
    override fun showView(){
        CoroutineScope(Dispatchers.Main).launch {
            val layoutParams = upProcessingLayoutParams ?: return@launch
            val manager = windowManager ?: return@launch

            try { manager.removeView(masterOverlayLayout)
            } catch (e: Exception) {  }

            adView.loadAd(adRequest)
            manager.addView(masterOverlayLayout, layoutParams)
        }
    }

    /** HELPERS */

    private fun checkOverlayPermission() = CoroutineScope(Dispatchers.Main).launch {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt > Build.VERSION_CODES.M && Settings.canDrawOverlays(applicationContext)) {
            setOverlayState(true)
        } else if (sdkInt >= Build.VERSION_CODES.M) {
            val appOpsManager = applicationContext.getSystemService(APP_OPS_SERVICE) as AppOpsManager?
            if (appOpsManager == null) setOverlayState(false)
            else {
                var granted = false
                // Any mode other than MODE_ALLOWED, or an exception, counts as not granted.
                try { granted = appOpsManager.checkOp("android:system_alert_window", Binder.getCallingUid(),
                    applicationContext.packageName) == AppOpsManager.MODE_ALLOWED
                } catch (e: Exception) { }
                setOverlayState(granted)
            }
        } else { setOverlayState(true) }
    }
    /**
     * Records only changes. For example, with overlayVisible true and the permission revoked, the
     * pending value becomes false, and the next network callback sets overlayVisible to false, so
     * the notification asks for the permission.
     */
    private fun setOverlayState(state: Boolean){
        if(overlayVisible != state){
            pendingOverlayVisible = state
            overlayVisibilityPending = false
        }
    }
    private fun notificationClick(){
        // Shows the quick settings overlay when the notification is tapped
        CoroutineScope(Dispatchers.Main).launch {
            NotificationClickHandler(this@FgService).handle()
        }
    }

    /**
     * The exception thrown when the view is not attached is swallowed, so this can be called in
     * any state.
     */
    private fun removeQuickSettingsView(){
        try { windowManager?.removeView(quickSettingsView)
        } catch (e: Exception){  }
    }

    private fun removeOverlayLayout(){
        try { windowManager?.removeView(masterOverlayLayout)
        } catch (e: Exception) {  }
    }

    /**
     * Refreshes the account, waits 60 s, then launches a new coroutine and stores it in tickerJob.
     * Cancelling during the wait ends the chain, because delay throws when the job is cancelled;
     * isActive here is the coroutine's own flag, not FgService.isActive().
     */
    private fun runTicker() {
        tickerJob = CoroutineScope(Dispatchers.IO).launch {
            apiClient?.accountApi?.refresh()

            delay(60 * 1000L)
            if(isActive) runTicker()
        }
    }

    /**
     * Cancels the ticker and drops the network listener first, so no callback runs during
     * teardown; stopForeground(true) removes the notification, and the receiver unregister error
     * is ignored when nothing was registered.
     */
    private fun stopService() {
        tickerJob?.cancel()
        Logger.debug(logTag, "stopService: STOPPING")

        if (InternetAvailability.listeners.contains(this)) InternetAvailability.listeners.remove(this)

        removeOverlayLayout()
        removeQuickSettingsView()

        statusCallback?.onStopped()

        try { webLoader?.destroyWebLoader() }
        catch (e: Exception) {  }

        stopForeground(true)
        stopSelf()

        try { unregisterReceiver(clickReceiver) }
        catch (e: Exception) {  }

        serviceState = LoginAnimationView.ServiceState.SERVICE_STOPPED
    }

    /**
     * The first match wins: logged out, no network, failed connection, missing overlay permission,
     * paused, starting, stopping, running. Paused while offline therefore shows the no-Internet
     * text. The shared builder keeps its icon and tap intent, and posting under notificationId
     * replaces the foreground notification.
     */
    private fun updateNotification() {

        if(loggedOut){
            notificationTitle = "You have been logged out!"
            notificationText = "Click here to log back in to use GalteTix."
        }
        else if(!networkAvailable) {

            notificationTitle = "GalteTix is paused. No Internet"
            notificationText = "Will automatically reconnect when Internet is available."
        }
        else if (connectionFailed) {
            notificationTitle = "Failed to connect to Instagram."
            notificationText = "Please check your internet. Close and restart the app if that didn't work."
        }
        else if (!overlayVisible){

            notificationTitle = "Please grant overlay permission to continue."
            notificationText = "GalteTix cannot run without showing overlays."
        }
        else if (paused){
            notificationTitle = "GalteTix is paused"
            notificationText = "Tap to access Quick Settings to resume GalteTix."
        }
        else if (serviceState == LoginAnimationView.ServiceState.SERVICE_STARTING){

            notificationTitle = "GalteTix is starting"
            notificationText = "Please wait..."
        }

        else if (serviceState == LoginAnimationView.ServiceState.SERVICE_STOPPING) {

            notificationTitle = "GalteTix is stopping"
            notificationText = "Please wait..."
        }
        else {

            notificationTitle = "GalteTix is running"
            notificationText = "Tap to access Quick Settings"
        }

        notificationBuilder.setContentTitle(notificationTitle)
        notificationBuilder.setContentText(notificationText)

        notificationManager.notify(notificationId, notificationBuilder.build())

    }

    /**
     * Starts the refresh ticker, then creates a Processor with a new WebView and wires this
     * service in as its three callbacks before loadInbox begins loading.
     */
    private fun startWebLoader(){

        runTicker()
        webLoader = Processor(WebView(applicationContext), applicationContext).apply {
            inboxCallback = this@FgService
            uiCallback = this@FgService
            selectionHandler = this@FgService
            // upProcessingView is attached only if onStartCommand has already inflated it;
            // otherwise onStartCommand attaches it later.
            if (::upProcessingView.isInitialized) callback = upProcessingView

            loadInbox()
        }
    }

    /**
     * Forwards every broadcast it receives to clickCallback and ignores the intent's contents; it
     * does nothing while clickCallback is null.
     */
    class NotificationClickBroadcastReceiver : BroadcastReceiver() {

        var clickCallback: ClickCallback? = null
        override fun onReceive(context: Context?, intent: Intent?) { clickCallback?.onClick() }
    }

    /**
     * Implemented by the service's clickCallback field, which sends a tap on to notificationClick.
     */
    interface ClickCallback { fun onClick() }
}

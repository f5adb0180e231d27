/*
 * Handles text shared to the app: it pulls a link out of it, sorts it into Instagram post,
 * Instagram story or other link, and for posts shows the media as overlapping cards that can be
 * saved, reposted to Instagram or shared elsewhere. onCreate measures the screen, sizes the views
 * and routes the shared text. The state methods onProcessingStarted, onDetailsAvailable,
 * onLoginRequired and onProcessingFailed each restyle the share view and the animated view, then
 * hand further work to helper coroutines that receive this activity. Connectivity callbacks, the
 * share actions and the card animations all work on shared fields such as mediaItems, mediaCount,
 * sessionStorage, heightScale and the status flags. View changes go through the main dispatcher,
 * while timing loops run on Dispatchers.Default.
 */
package galtetix.ig.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import app.api.ApiClient
import app.callback.ProgressListener
import app.callback.ScrollListener
import app.linkhandler.linkDetailsCoroutine
import app.linkhandler.LinkHandlerAdSetup
import app.linkhandler.onProcessingStartedCoroutine
import app.log.Logger
import app.log.Prefs
import app.media.MediaPacket
import app.media2.InternetAvailability
import app.media2.MediaKind
import app.media2.PostData
import app.pager.MediaCardAdapter
import app.storage.SessionStorage
import app.util.ScreenUtils
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.pow
import galtetix.ig.R
import galtetix.ig.viewpager.ExtendedViewPager
import galtetix.ig.views.BackgroundColorView
import galtetix.ig.views.GifView
import galtetix.ig.views.GrantPermissionAlertView
import galtetix.ig.views.LinkShareView

class LinkHandlerActivity : Activity(), InternetAvailability.Callbacks, ProgressListener, ScrollListener {

  val logTag = "Link Handler Activity"
  val adsTag = "Ads"
  val tutorialUrl = "https://www.instagram.com/p/SAMPLE-POST/"
  /**
   * Bounds of the height animation: the share view and the animated view start at full screen
   * height (maxScale) and contractHeightScale eases them down to 90% (minScale).
   */
  val minScale = .9
  val maxScale = 1.0
  /**
   * Current fraction of the screen height used by the share view. It starts at maxScale and is
   * written only on the main dispatcher while contracting.
   */
  var heightScale = maxScale
  val isSupported = true
  /**
   * Raw text of the last shared intent, so onNewIntent can tell a repeated share from a new one.
   */
  var lastIntentText = ""
  var sharedLink = ""
  val delayMs = 100L
  /**
   * Caption length ceiling that copyCaption keeps the clipboard text below; maxHashtags caps when
   * a hashtag credit is still added.
   */
  val maxCaptionLength = 2020
  val maxHashtags = 30
  val vibrateDuration = 5L
  /**
   * Page index last reached by onProgress, so the pager moves and the device vibrates only when
   * the computed index changes.
   */
  var lastScaleIndex = INITIAL_INDEX
  var vibrator: Vibrator? = null
  lateinit var parentLayout: FrameLayout
  var linkShareView: LinkShareView? = null
  var gifView: GifView? = null
  var bgColorView: BackgroundColorView? = null
  var mediaViewPager: ExtendedViewPager? = null
  var appClient: ApiClient? = null
  var mediaAdapter: MediaCardAdapter? = null
  var sessionStorage: SessionStorage? = null
  var mediaItems: List<MediaPacket>? = null
  var username = ""
  var postCode = ""
  var caption = ""
  var postUrl = ""
  var permissionAlertView: GrantPermissionAlertView? = null
  /**
   * Holds the download continuation while the system permission prompt is open;
   * onRequestPermissionsResult invokes it.
   */
  var permissionCallback: ((Boolean, Boolean) -> Unit)? = null
  /**
   * True while the status and navigation bars are in their light, white style; it keeps
   * onProcessingStarted and restoreSystemUi from applying their changes twice.
   */
  var systemUiModified = false
  /**
   * Once true, onAvailable and onUnavailable ignore connectivity changes, because the screen has
   * reached a final state.
   */
  var mediaLoaded = false
  /**
   * Set when the connection drops mid-processing, so the next onAvailable reruns
   * preProcessingChecks.
   */
  var resumeOnConnect = false
  var screenHeight = 0
  var screenWidth = 0
  var halfScreenHeight = 0
  var processingStarted = false
  var useTranslation = false
  var density = 0f
  /**
   * Number of media items in the post, used to turn progress into a page index and to bound card
   * animations. It defaults to 1 until details arrive.
   */
  var mediaCount = 1
  var analytics: FirebaseAnalytics? = null
  var adView: AdView? = null
  var adLayoutParams: FrameLayout.LayoutParams? = null

  /**
   * Configures the crash screen before onStart installs the crash handler: custom background mode,
   * no restart button, restarting this activity.
   */
  init {
    CaocConfig.Builder.create()
      .backgroundMode(CaocConfig.BACKGROUND_MODE_SHOW_CUSTOM)
      .showRestartButton(false)
      .restartActivity(LinkHandlerActivity::class.java)
      .apply()
  }

  /**
   * Maps a progress value in [0, 1] onto a pager index by multiplying it by mediaCount and
   * truncating. With 4 items, 0.6 gives 2.4, so page 2. Values outside the range are ignored.
   */
  override fun onProgress(progress: Double) {
    if (progress >= 0 && progress <= 1.0) {
      if (lastScaleIndex != (mediaCount * progress).toInt()) {
        mediaViewPager?.setCurrentItem((mediaCount * progress).toInt(), true)
        // VibrationEffect exists only from API 26, so older devices use the deprecated
        // duration-only call.
        if (SDK_INT >= Build.VERSION_CODES.O) {
          vibrator?.vibrate(
              VibrationEffect.createOneShot(
                  vibrateDuration,
                  VibrationEffect.DEFAULT_AMPLITUDE
              )
          )
        } else {
          vibrator?.vibrate(vibrateDuration)
        }
      }
      lastScaleIndex = (mediaCount * progress).toInt()
    }
  }

  @SuppressLint("NewApi")
  override fun onDownloadSelected() {

    Logger.error(logTag, "onDownloadSelected: ")
    val permissionResultHandler = PermissionResultHandler(this@LinkHandlerActivity)
    if (SDK_INT >= Build.VERSION_CODES.Q) {
      permissionResultHandler(true, true)
    } else if (SDK_INT >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED
      ) {
        permissionCallback = permissionResultHandler
        // This request code must match the one checked in onRequestPermissionsResult, or the
        // stored callback never fires.
        val permissionRequestCode = 4897
        val requestPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ActivityCompat.requestPermissions(
            this@LinkHandlerActivity, requestPermissions, permissionRequestCode
        )
      } else {
        permissionResultHandler(true, true)
      }
    } else {
      permissionResultHandler(true, true)
    }
  }

  companion object {

    const val INITIAL_INDEX = 0
  }

  /**
   * Builds a clipboard caption. It adds a header (share or repost wording with the owner's name)
   * and, for reposts, a credit line, choosing whichever pieces still fit below maxCaptionLength.
   * Finally it copies the result and shows a toast.
   */
  fun copyCaption(caption: String, username: String, viewed: Boolean) {
    var metaAppendix = if (viewed) {
      "Shared with SampleApp\n\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\n@$username "
    } else {
      "Repost from @$username\n\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\ufe4b\n"
    }
    // The header is prepended only if both fit. For a shared post with an 8-character username the
    // header is 47 characters long, so the caption must be under 1973 characters.
    var finalCaption = if (caption.length < (maxCaptionLength - metaAppendix.length)) {
      metaAppendix + caption
    } else {
      caption
    }
    // Hashtags are counted in the original caption, not in the text with the header added.
    val hashTagCount = caption.toCharArray().count { it == '#' }
    if (!viewed) {
      val postAppendix: String
      // Each threshold equals the length of the credit it adds (41, 30, 14 and 10 characters), so
      // the caption stays below 2020. An 1985-character text fails the 41 and 30 checks but passes
      // 2006, so it gets only the 14-character mention.
      postAppendix = if (finalCaption.length < (maxCaptionLength - 41)) {
        if (hashTagCount < maxHashtags) {
          "\n\nReposted with #sampleapp @sampleapp.hub"
        } else {
          "\n\nReposted with @sampleapp.hub"
        }
      } else if (finalCaption.length < (maxCaptionLength - 30)) {
        "\n\nReposted with @sampleapp.hub"
      } else if (finalCaption.length < (maxCaptionLength - 14)) {
        "@sampleapp.hub"
      } else if (finalCaption.length < (maxCaptionLength - 10) && hashTagCount < maxHashtags) {
        "#sampleapp"
      } else {
        ""
      }
      finalCaption += postAppendix
    }

    val clipboard: ClipboardManager =
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clipData = ClipData.newPlainText("Caption", finalCaption)
    clipboard.setPrimaryClip(clipData)
    Toast.makeText(applicationContext, "Caption has been copied!", Toast.LENGTH_SHORT)
        .show()
  }

  /**
   * Stores the fetched post's owner, id, caption, timestamp field and media list for the share
   * actions, then continues on a background coroutine. A new SessionStorage is created for each
   * post, so file lookups by page index refer to this post's files.
   */
  fun onDetailsAvailable(
      postData: PostData,
      files: List<MediaPacket>
  ) {

    Logger.error(logTag, "detailsAvailable: files num: ${files.size}")
    username = postData.postOwnerProfile.username
    postCode = postData.id
    caption = postData.mediaData?.caption.toString()
    postUrl = postData.takenAt
    mediaItems = files
    // onProgress, the card animations and the pager bounds all depend on this count, so it must
    // match files.
    mediaCount = files.size
    sessionStorage = SessionStorage()
    CoroutineScope(Default).launch {
      linkDetailsCoroutine(this@LinkHandlerActivity, files, postData)
    }
  }

  /**
   * Switches to the login prompt: a slower animation with a reversed direction on the animated
   * view, a black share view showing the login text, and dark system bars. mediaLoaded stops later
   * connectivity changes from overwriting this state.
   */
  fun onLoginRequired() {
    gifView?.apply {
      setCenter((halfHeight * 0.7).toInt())
      easeExponent = 0.5
      cycleCount = 2.0
      nextReverse = true
      armDirectionChange()
    }
    linkShareView?.apply {
      Logger.error("LinkShareView", "onLoginRequired: ")
      expanded = true
      changeBgColor(Color.BLACK)
      setDescription(
          loginText, 10.0, Gravity.NO_GRAVITY, Color.WHITE, false,
          false
      )
      fadeStartTime = 0L
      startTransition(true, false)
    }
    restoreSystemUi()
    mediaLoaded = true
  }

  /**
   * Shows the failure message on a black, touchable share view with the progress filled to 100%.
   * mediaLoaded stays false here, so connectivity callbacks and retries can still restart
   * processing.
   */
  fun onProcessingFailed() {
    linkShareView?.apply {
      descriptionTouchable = true
      changeBgColor(Color.BLACK)
      setPercentage(1.0)
      startTransition(true, false)
      setDescription(
          processingFailedText, 11.0, Gravity.CENTER, Color.WHITE, false,
          false
      )
    }
    gifView?.apply {
      stretchBoth = true
      setCenter((halfHeight * 0.7).toInt())
      easeExponent = 0.5
      cycleCount = 5.0
      armDirectionChange()
    }
    restoreSystemUi()
  }

  /**
   * Applies a height fraction to the views. With a 2000 px screen and 0.9, the share view becomes
   * 1800 px tall and the animated view moves by 900 - 1000 = -100 px. In translation mode the
   * pager instead drops by 315 px and gains bottom padding that grows as the scale shrinks.
   */
  fun setViewHeightScales(heightScale: Double) {
    Logger.warn(logTag, "setViewHeightScales: $heightScale")
    if (useTranslation) {
      mediaViewPager?.translationY = (screenHeight * heightScale * 0.175).toFloat()
      mediaViewPager?.setPadding(
          (screenWidth * 0.15).toInt(), (5 * density).toInt(), (screenWidth * 0.15).toInt(),
          ((1 - heightScale) * (screenHeight * 0.04) * 10 + 5 * density).toInt()
      )
    }
    val shareLayoutParams = linkShareView?.layoutParams
    shareLayoutParams?.height = (screenHeight * heightScale).toInt()
    linkShareView?.layoutParams = shareLayoutParams
    if (!useTranslation) {
      gifView?.setYOffset(((halfScreenHeight * heightScale) - halfScreenHeight).toInt())
    }
  }

  /**
   * Puts the views into their loading look and switches the system bars to white with dark icons.
   * It then runs onProcessingStartedCoroutine in the background.
   */
  fun onProcessingStarted() {
    linkShareView?.apply {
      Logger.error("LinkShareView", "onProcessingStarted: ")
      waitingForProcess = true
      descriptionTouchable = false
      changeBgColor(Color.WHITE)
      setDescription(
          loadingText, 13.0, Gravity.TOP, Color.BLACK, true,
          false
      )
    }
    gifView?.apply {
      Logger.debug("GifView", "onProcessingStarted: ")
      setCenter(halfHeight)
      directionPending = true
      offlineNotified = false
      easeExponent = 1.5
      cycleCount = 3.0
      // Reads internetAvailable before the line below forces it to true, so colour follows the
      // connection state seen before this call.
      colorEnabled = internetAvailable
      nextReverse = false
      connectionState = 1
      internetAvailable = true
      // A view left stretched by onProcessingFailed is switched into shrink mode so it animates
      // back.
      if (stretchBoth) {
        stretchBoth = false
        shrinkMode = true
      }
      altMode = true
    }
    // Marks a run as in progress so that onUnavailable can flag it for a restart when the
    // connection returns.
    processingStarted = true
    if (!systemUiModified) {
      with(window) {
        var currentFlags = decorView.systemUiVisibility
        if (SDK_INT >= Build.VERSION_CODES.M) {
          currentFlags = currentFlags or (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
              View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        }
        if (SDK_INT >= Build.VERSION_CODES.O) {
          currentFlags = currentFlags or (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
              View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        }
        if (SDK_INT >= Build.VERSION_CODES.M) {
          window.decorView.systemUiVisibility = currentFlags
          statusBarColor = Color.WHITE
          navigationBarColor = Color.WHITE
        }
      }
      systemUiModified = true
    }
    Logger.debugObject("System.out", sharedLink)
    CoroutineScope(Default).launch {
      onProcessingStartedCoroutine(this@LinkHandlerActivity)
    }
  }

  /**
   * Sends the current page's file to Instagram only. It fades the centre card, waits 350 ms, then
   * on the main thread builds a send intent with a content URI and temporary read permission, and
   * copies the caption in repost form.
   */
  override fun onRepostSelected() {
    CoroutineScope(Default).launch {
      setActivityState(loading = false, alive = true)
      delay(350)
      withContext(Main) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        // The pager's current item is the index used for both the session file and its media kind.
        val page: Int = mediaViewPager?.currentItem!!
        val imageUri: Uri
        val intentType: String
        val imageFile = sessionStorage?.getSessionFile(
            fileIndex = page, isVideo = mediaItems?.get(page)?.kind == MediaKind.VIDEO
        )
        if (imageFile != null) {
          try {
            intentType = if (mediaItems?.get(page)?.kind == MediaKind.VIDEO) {
              "video/*"
            } else {
              "image/*"
            }
            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws and the catch shows the toast.
            imageUri = FileProvider.getUriForFile(
                applicationContext, "galtetix.ig.providers.MediaProvider", imageFile
            )
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            shareIntent.setDataAndType(imageUri, intentType)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            // Restricting the package makes startActivity throw when Instagram is not installed,
            // which the catch turns into the install hint.
            shareIntent.setPackage("com.instagram.android")
            shareIntent.type = intentType
            startActivity(shareIntent)
            copyCaption(caption, username, false)
          } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                applicationContext,
                "Please install the Instagram App to repost this post :)", Toast.LENGTH_SHORT
            )
                .show()
          }
        }
      }
    }
    // The analytics event is logged in its own coroutine, whether or not the share intent started.
    CoroutineScope(Default).launch {
      analytics?.logEvent("other_share_reposted", Bundle())
    }
  }

  /**
   * Works like onRepostSelected, but with a shorter 100 ms wait and a system chooser instead of a
   * fixed target. The caption is copied in its shared form.
   */
  override fun onShareSelected() {
    CoroutineScope(Default).launch {
      setActivityState(loading = false, alive = true)
      delay(100)
      withContext(Main) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        val page: Int = mediaViewPager?.currentItem!!
        val imageUri: Uri
        val intentType: String
        val imageFile = sessionStorage?.getSessionFile(
            fileIndex = page, isVideo = mediaItems?.get(page)?.kind == MediaKind.VIDEO
        )
        if (imageFile != null) {
          try {
            intentType = if (mediaItems?.get(page)?.kind == MediaKind.VIDEO) {
              "video/*"
            } else {
              "image/*"
            }
            imageUri = FileProvider.getUriForFile(
                applicationContext, "galtetix.ig.providers.MediaProvider", imageFile
            )
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            shareIntent.type = intentType
            startActivity(Intent.createChooser(shareIntent, "Share images to.."))
            copyCaption(caption, username, true)
          } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                applicationContext,
                "Oops! You don't have any apps to share this media with :(", Toast.LENGTH_SHORT
            )
                .show()
          }
        }
      }
    }
    CoroutineScope(Default).launch {
      analytics?.logEvent("other_share_shared", Bundle())
    }
  }

  /**
   * Forwards the original shared intent's action, type and extras to AuthenticationActivity and
   * closes this screen, so the shared text goes along with the login flow.
   */
  override fun onLoginSelected() {
    val loginIntent = Intent(this, AuthenticationActivity::class.java)
    loginIntent.type = intent.type
    loginIntent.action = intent.action
    loginIntent.putExtras(intent.extras!!)
    startActivity(loginIntent)
    finish()
  }

  override fun onRetrySelected() {
    preProcessingChecks()
  }

  /**
   * Connectivity loss matters only before a final state. The views switch to offline mode on the
   * main dispatcher and the system bars go back to dark.
   */
  override fun onUnavailable() {
    if (!mediaLoaded) {
      CoroutineScope(Main).launch {
        gifView?.onInternetAvailabilityChange(false)
        linkShareView?.onInternetAvailabilityChange(false)
        restoreSystemUi()
        // A run cut off mid-processing is marked so that onAvailable restarts it instead
        // of only updating the views.
        if (processingStarted) {
          processingStarted = false
          resumeOnConnect = true
        }
      }
    }
  }

  /**
   * Runs the private suspend CoroutineScope.contractHeightScale extension on Dispatchers.Default.
   * Inside the launch block the scope receiver makes the call resolve to that extension, not to
   * this method.
   */
  fun contractHeightScale() {
    Logger.error(logTag, "contractHeightScale: ")
    CoroutineScope(Default).launch {
      contractHeightScale()
    }
  }

  /**
   * Reverses the light styling from onProcessingStarted: it clears the light status and navigation
   * bar flags on API 26+ and turns both bars black. It acts only if systemUiModified is set.
   */
  fun restoreSystemUi() {
    if (systemUiModified) {
      with(window) {
        var currentFlags = decorView.systemUiVisibility
        if (SDK_INT >= Build.VERSION_CODES.M) {
          currentFlags = currentFlags and View.SYSTEM_UI_FLAG_VISIBLE.inv()
        }
        if (SDK_INT >= Build.VERSION_CODES.O) {
          currentFlags =
            currentFlags and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
        }
        if (SDK_INT >= Build.VERSION_CODES.M) {
          window.decorView.systemUiVisibility = currentFlags
          statusBarColor = Color.BLACK
          navigationBarColor = Color.BLACK
        }
      }
      systemUiModified = false
    }
  }

  /**
   * When the page that was just selected holds a video and session storage exists, this opens the
   * stored file in an external player with read permission, or shows a toast if no player handles
   * it.
   */
  override fun onPageChanged(page: Int) {
    val isVideoItem = mediaAdapter?.mediaItems?.get(page)?.kind == MediaKind.VIDEO
    if (isVideoItem && sessionStorage != null) {
      setActivityState(loading = false, alive = true)
      val intent = Intent(Intent.ACTION_VIEW)
      val file =
        sessionStorage?.getSessionFile(
          fileIndex = page, isVideo = isVideoItem
        )
      if (file != null) {
        try {
          intent.setDataAndType(
            FileProvider.getUriForFile(
              applicationContext,
              "galtetix.ig.providers.MediaProvider",
              file
            ), "video/mp4"
          )
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          startActivity(intent)
        } catch (e: Exception) {
          e.printStackTrace()
          Toast.makeText(
            applicationContext,
            "Oops! You don't have a video player installed to play this video :(",
            Toast.LENGTH_SHORT
          ).show()
        }
      }
    }
  }

  override fun onScrolled(percentage: Double, index: Int) {

  }

  /**
   * While still loading, a run marked by onUnavailable is restarted through preProcessingChecks.
   * Otherwise the views are only told the connection is back.
   */
  override fun onAvailable() {
    if (!mediaLoaded) {
      CoroutineScope(Main).launch {
        if (resumeOnConnect) {
          resumeOnConnect = false
          preProcessingChecks()
        } else {
          gifView?.onInternetAvailabilityChange(true)
          linkShareView?.onInternetAvailabilityChange(true)
        }
      }
    }
  }

  override fun onBackPressed() {

    super.onBackPressed()
    // Removes the task as well, so the screen does not stay in the recent apps list.
    finishAndRemoveTask()
  }

  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)

    setContentView(R.layout.link_handler_activity)
    parentLayout = findViewById(R.id.link_handler_parent_layout)!!
    // On API 30+ the usable size is the window bounds minus the system bar insets. Older versions
    // read the default display size.
    if (SDK_INT >= Build.VERSION_CODES.R) {
      val windowMetrics = windowManager.currentWindowMetrics
      val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
          WindowInsets.Type.systemBars()
      )
      screenWidth = windowMetrics.bounds.width() - insets.left - insets.right
      screenHeight = windowMetrics.bounds.height() - insets.top - insets.bottom
    } else {
      ScreenUtils.getScreenSize(this@LinkHandlerActivity)
      screenWidth = windowManager.defaultDisplay.width
      screenHeight = windowManager.defaultDisplay.height
    }
    Logger.error(logTag, "$screenWidth $screenHeight")
    halfScreenHeight = (screenHeight * .5).toInt()
    density = applicationContext.resources.displayMetrics.density

    linkShareView = findViewById(R.id.link_share_view)
    val shareLayoutParams = linkShareView?.layoutParams
    // Both main views start at screenHeight * heightScale, which is full height because
    // heightScale begins at maxScale.
    shareLayoutParams?.height = (screenHeight * heightScale).toInt()
    linkShareView?.layoutParams = shareLayoutParams
    linkShareView?.setCallback(this@LinkHandlerActivity)

    gifView = findViewById(R.id.link_gif_view)
    val gifViewLayoutParams = gifView?.layoutParams
    gifViewLayoutParams?.height = (screenHeight * heightScale).toInt()
    gifView?.layoutParams = gifViewLayoutParams
    bgColorView = findViewById(R.id.bg_color_view)
    linkShareView?.setBgColorView(bgColorView)

    mediaViewPager = findViewById(R.id.media_view_pager)
    vibrator = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    mediaViewPager?.clipToPadding = false
    // The 15% side padding with clipToPadding off leaves each page 70% of the width with its
    // neighbours visible. On a 1000 px screen, pages are 700 px wide and the -577 px margin starts
    // the next card 123 px after the current one, so cards overlap.
    mediaViewPager?.setPadding(
        (screenWidth * 0.15).toInt(), (5 * density).toInt(), (screenWidth * 0.15).toInt(),
        (5 * density).toInt()
    )
    mediaViewPager?.pageMargin = -(screenWidth * 0.7 * 0.825).toInt()
    // This offset matches what setViewHeightScales sets at scale 1.0 in translation mode.
    mediaViewPager?.translationY = (screenHeight * 0.175).toFloat()
    permissionAlertView = findViewById(R.id.gpa_view)

    @Suppress("DEPRECATION")
    window.navigationBarColor = Color.parseColor("#ff0C0C0C")

    val action = intent.action
    val type = intent.type
    // Only plain-text ACTION_SEND intents are processed. Any other launch shows a placeholder link
    // in compact mode and is treated as final.
    if (Intent.ACTION_SEND == action && type != null) {
      if ("text/plain" == type) {
        // The shared Prefs singleton and the API client are set up, and the stored session is
        // restored, before any coroutine that uses them is started.
        val prefs = Prefs()
        Prefs.instance = prefs
        prefs.sharedPreferences =
            applicationContext.getSharedPreferences("Galtetix-69", Context.MODE_PRIVATE)
        Prefs.instance.editor = Prefs.instance.sharedPreferences.edit()
        ApiClient.factory.init(applicationContext)
        appClient = ApiClient.factory.getInstance()
        val session = Prefs.instance.getString("mrpoopybutthole")
        appClient!!.updateSession("Galtetix-69", session)
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
        lastIntentText = sharedText.toString()
        sharedLink = sharedText ?: ""
        val linkStart = sharedLink.indexOf("http")
        if (linkStart >= 0) {
          sharedLink = sharedLink.substring(linkStart)
        }
        linkShareView?.setLink(sharedLink)
        if (sharedText != null) {
          if (sharedText.contains("instagram.com")) {
            // Story links are not processed: they get a message and a final state. Other Instagram
            // links start connectivity monitoring and the ad setup, and non-Instagram text goes to
            // compact mode.
            if (sharedText.contains("instagram.com/stories/")) {
              gifView?.apply {
                setCenter((halfHeight * 0.7).toInt())
                easeExponent = 0.5
                cycleCount = 2.0
                busy = true
                armDirectionChange()
              }
              linkShareView?.showStoryShared()
              mediaLoaded = true
            } else {
              InternetAvailability.start()
              InternetAvailability.addListener(this)
              CoroutineScope(Default).launch {
                LinkHandlerAdSetup(this@LinkHandlerActivity)()
              }
            }
          } else {
            gifView?.enterCompactMode()
            linkShareView?.showNotIgUrl()
            mediaLoaded = true
          }
        }
      }
    } else {
      linkShareView?.setLink("WHERE IS THE LINK GODDAMNIT! \uD83D\uDE24")
      gifView?.enterCompactMode()
      mediaLoaded = true
    }
  }

  override fun onDestroy() {

    super.onDestroy()
    // The connectivity monitor is stopped in onPause and onDestroy and restarted in onResume, so
    // callbacks arrive only while the screen is in the foreground.
    InternetAvailability.stop()
  }

  override fun onNewIntent(intent: Intent?) {

    // A share with new text relaunches this activity with the new extras and closes the current
    // instance, so all per-post fields start fresh. Repeating the same text while lastIntentText
    // is non-empty does nothing.
    if (intent != null && Intent.ACTION_SEND == intent.action && intent.type != null) {
      if ("" == lastIntentText || intent.getStringExtra(Intent.EXTRA_TEXT)
              .toString() != lastIntentText || lastIntentText == ""
      ) {
        val processingIntent = Intent(this, LinkHandlerActivity::class.java)
        processingIntent.putExtras(intent.extras!!)
        processingIntent.action = intent.action
        processingIntent.type = intent.type
        startActivity(processingIntent)
        finish()
      }
    }
  }

  override fun onPause() {

    super.onPause()
    InternetAvailability.stop()
  }

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray
  ) {

    // An empty result array, which can happen when the request is interrupted, leaves the stored
    // callback uncalled. Only the first result is checked because a single permission was
    // requested.
    if (grantResults.isNotEmpty()) {
      if (requestCode == 4897) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          permissionCallback?.invoke(true, false)
        } else {
          permissionCallback?.invoke(false, false)
        }
      }
    }
  }

  override fun onResume() {

    super.onResume()
    InternetAvailability.start()
  }

  override fun onStart() {

    super.onStart()
    analytics = FirebaseAnalytics.getInstance(applicationContext)
    CustomActivityOnCrash.install(applicationContext)
  }

  /**
   * Starts the spotlight sweep on the cards; true adds a 500 ms wait first.
   */
  fun setLoading(state: Boolean) {
    CoroutineScope(Default).launch {
      onCardsDesaturate(state)
    }
  }

  /**
   * Passes loading as the start-delay flag and alive as the centre-only flag of the fade
   * animation. The share actions' (false, true) therefore fade only the current card at once.
   */
  fun setActivityState(loading: Boolean, alive: Boolean) {
    CoroutineScope(Default).launch {
      onCardsGradientUp(loading, alive)
    }
  }

  /**
   * Runs PreProcessingChecks on Dispatchers.Default. onRetrySelected and reconnecting after an
   * interrupted run both come here.
   */
  fun preProcessingChecks() {
    Logger.debug(logTag, "preProcessingChecks: ")
    CoroutineScope(Default).launch {
      PreProcessingChecks(this@LinkHandlerActivity)()
    }
  }

    /**
     * Eases heightScale from 1.0 to 0.9 in 101 steps about 10 ms apart, each applied on the main
     * dispatcher, then shrinks the pager. The loop is skipped if the scale is already at minScale.
     */
    private suspend fun CoroutineScope.contractHeightScale() {

        if (heightScale != minScale) {
            val max = 100
            val animTick = 10.0 //ms
            for (i in 0..max) {
                val dy = i * 0.01
                // Ease-out cubic: at step 50, dy is 0.5 and easeDy is 0.875, so the scale is 1.0 -
                // 0.1 * 0.875 = 0.9125, with most of the movement early.
                val easeDy = 1 - (1 - dy).pow(3)
                CoroutineScope(Dispatchers.Main).launch {
                    heightScale =
                        maxScale - ((maxScale - minScale) * easeDy)
                    setViewHeightScales(heightScale)
                }
                delay(animTick.toLong())
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            mediaViewPager?.setPadding(
                (screenWidth * 0.15).toInt(),
                (5 * density).toInt(),
                (screenWidth * 0.15).toInt(),
                (5 * density).toInt()
            )
            val layoutParams = mediaViewPager?.layoutParams as FrameLayout.LayoutParams
            // The final pager height is 40% of the contracted screen share, so a 2000 px screen
            // gives 720 px.
            layoutParams.height =
                (screenHeight * 0.4 * minScale).toInt()

            mediaViewPager?.layoutParams = layoutParams
        }

    }


    /**
     * Sweeps the spotlight outward from the current card over four ticks, 100 ms apart. With
     * midPos 2 the ticks light 2, then 3 and 1, then 4 and 0, then 5 alone, since -1 is skipped.
     * Indices at or above mediaCount are not lit.
     */
    private suspend fun CoroutineScope.onCardsDesaturate(delayOnStart: Boolean) {
        if (delayOnStart) {
            delay(500)
        }
        var midPos = mediaViewPager?.currentItem!!
        for (currentTickCenter in midPos..midPos + 3) {
            // Mirrors the center index around midPos; with midPos = 5 and currentTickCenter = 7 this
            // gives 3, so the effect spreads outward both ways.
            val currentTickCorner = midPos - (currentTickCenter - midPos)
            withContext(Dispatchers.Main) {
                if (currentTickCenter < mediaCount) {
                    mediaAdapter?.animateSpotlight(currentTickCenter)
                }
                if (currentTickCenter != currentTickCorner && currentTickCorner >= 0) {
                    mediaAdapter?.animateSpotlight(currentTickCorner)
                }
            }
            delay(delayMs)
        }
    }

    /**
     * Either fades only the current card immediately, or fades the cards outward from it tick by
     * tick. The tick path uses the same index pattern and bounds as onCardsDesaturate.
     */
    private suspend fun CoroutineScope.onCardsGradientUp(delayOnStart: Boolean, centerOnly: Boolean) {
        if (delayOnStart) {
            delay(500)
        }
        val midPos = mediaViewPager?.currentItem!!
        if(centerOnly) {
            mediaAdapter?.animateFadeOut(midPos)
        }else {
            for (currentTickCenter in midPos..midPos + 3) {
                val currentTickCorner = midPos - (currentTickCenter - midPos)
                Logger.error(
                    logTag,
                    "onDownloadSelected: TICK: $currentTickCenter  $currentTickCorner"
                )
                withContext(Dispatchers.Main) {
                    if (currentTickCenter < mediaCount) {
                        mediaAdapter?.animateFadeOut(currentTickCenter)
                    }
                    if (currentTickCenter != currentTickCorner && currentTickCorner >= 0) {
                        mediaAdapter?.animateFadeOut(currentTickCorner)
                    }
                }
                delay(delayMs)
            }
        }
    }
}

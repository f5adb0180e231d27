/*
 * onCreate sets up the shared Prefs and ApiClient before anything reads them, builds the views,
 * then goes straight to the service step when a login is stored or starts at the username step.
 * The step field decides what submit does with the input; network calls run on IO coroutines, and
 * every view change goes back to the main thread through ui. A finished login binds FgService, and
 * the ServiceConnection and PlaybackListener callbacks keep the service step's text, button and
 * animation in line with the service's state.
 */
package galtetix.ig.activities

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import api.error.ApiException
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.api.ApiClient
import app.api.request.LoginListener
import app.carousel.LoginAnimationView
import app.carousel.LoginAnimationView.ServiceState
import app.linkhandler.AuthFocusListener
import app.linkhandler.AuthTextWatcher
import app.linkhandler.ClearCacheCoroutine
import app.linkhandler.GradientAnimationCoroutine
import app.linkhandler.LoginSuccessCoroutine
import app.linkhandler.ShowTutorialCoroutine
import app.log.Prefs
import app.media.SettingObject
import app.playback.CustomBinder
import app.playback.PlaybackListener
import app.playback.ServiceApi
import app.result.AuthResult.SelectionResult
import app.result.AuthResult.TwoFactorResult
import app.result.AuthResult.VerificationResult
import galtetix.ig.R
import galtetix.ig.service.FgService
import galtetix.ig.views.SettingsViewTwo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The launcher: logs in step by step through one input (username, password, then a two-factor or
 * challenge code), then controls FgService and shows its state; settings, cache clearing and the tutorial.
 */
class AuthenticationActivity : AppCompatActivity(), LoginListener, PlaybackListener, ServiceConnection {
    private lateinit var animationView: LoginAnimationView
    private lateinit var message: TextView
    private lateinit var input: EditText
    private lateinit var button: Button
    private lateinit var altButton: Button
    private lateinit var api: ApiClient
    /**
     * Set while bound, null before the connection and after a disconnect; reads treat null as
     * stopped or skip the call.
     */
    private var serviceApi: ServiceApi? = null
    /**
     * True once bindService accepted the request; onDestroy unbinds only then.
     */
    private var bound = false
    /**
     * Current login step; it also indexes showStep's hint array.
     */
    private var step = USERNAME
    /**
     * Kept from the username step for the password and two-factor calls.
     */
    private var username = ""
    /**
     * Latest two-factor or challenge answer; later steps read two_factor_info and
     * challenge.api_path from it.
     */
    private var answer = JSONObject()

    companion object {
        // Step numbers also index showStep's hint array, so their order must match it: 0 gives
        // Username and 5 an empty hint.
        private const val USERNAME = 0
        private const val PASSWORD = 1
        private const val TWO_FACTOR = 2
        private const val CHALLENGE = 3
        private const val CHALLENGE_CODE = 4
        private const val SERVICE = 5

        fun getMovingGradient(activity: AuthenticationActivity) = activity.getMovingGradient()
        fun getApiInstance(activity: AuthenticationActivity) = activity.api.accountApi
    }

    /** Finds the screen's views, gives the input its listeners and fills the settings. */
    class SetupViewsAction(val activity: AuthenticationActivity) : Runnable {
        /**
         * Must run after Prefs.instance is set, since the settings read it, and before any
         * showStep, which uses the lateinit views assigned here.
         */
        override fun run() = activity.run {
            setContentView(R.layout.authentication_activity)
            animationView = findViewById(R.id.login_animation_view)!!
            message = findViewById(R.id.auth_message)!!
            button = findViewById(R.id.auth_button)!!
            altButton = findViewById(R.id.auth_alt_button)!!
            input = findViewById(R.id.auth_input)!!
            input.addTextChangedListener(AuthTextWatcher(this@SetupViewsAction))
            input.onFocusChangeListener = AuthFocusListener(this@SetupViewsAction)
            button.setOnClickListener { submit(true) }
            altButton.setOnClickListener { submit(false) }
            // Each SettingObject pairs a getter for its current state with the action run on a
            // change; the two switches write their keys straight to preferences.
            findViewById<SettingsViewTwo>(R.id.settings_view)!!.run {
                items.add(SettingObject("Start on boot", "GalteTix starts with the phone.", "GalteTix starts when you open it.",
                    true, { Prefs.instance.isBootStartEnabled() }, setting("boot_start")))
                items.add(SettingObject("Delete after forward", "A shared post is removed from the chat once sent.",
                    "Shared posts stay in the chat.", true, { Prefs.instance.isDeletePostAfterForward() }, setting("delete_post_after_forward")))
                items.add(SettingObject("Clear cache", "Deletes the downloaded media.", "", false, { true }, CacheSizeAction(activity)))
                items.add(SettingObject("Tutorial", "Shows how GalteTix works.", "", false, { true },
                    { CoroutineScope(Dispatchers.Main).launch { ShowTutorialCoroutine(activity).invokeSuspend() } }))
                expanded = true
            }
        }

        /**
         * Builds a switch action that saves the new value under key with commit, which writes
         * synchronously instead of in the background.
         */
        private fun setting(key: String) = { value: Boolean -> Prefs.instance.editor.putBoolean(key, value).commit(); Unit }
    }

    /** Measures the cache, then clears it and names the size cleared. */
    class CacheSizeAction(val activity: AuthenticationActivity) : (Boolean) -> Unit {
        /**
         * A list whose clear first deletes each listed file or directory recursively, then empties
         * itself, so clearing it deletes the cache.
         */
        val cacheFiles = object : ArrayList<File>() {
            override fun clear() = forEach { it.deleteRecursively() }.also { super.clear() }
        }

        override fun invoke(value: Boolean) {
            // Takes the top-level entries of cacheDir; a null listing, as when the directory
            // cannot be read, adds nothing.
            cacheFiles.addAll(activity.cacheDir.listFiles().orEmpty())
            // Sums the lengths of all files under the entries and integer-divides by 1024, so
            // 3,000 bytes reads 2 KB of cache; the ObjectRef is a holder the coroutine can read or
            // replace.
            val size = Ref.ObjectRef<String>().apply { element = "${cacheFiles.sumOf { f -> f.walk().filter { it.isFile }.sumOf { it.length() } } / 1024} KB of cache" }
            // Measuring runs on the calling thread; only the clearing runs on IO.
            CoroutineScope(Dispatchers.IO).launch { ClearCacheCoroutine(this@CacheSizeAction, size).invokeSuspend() }
        }
    }

    fun getMovingGradient() = animationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come first, since the calls below read Prefs.instance; one editor is created and
        // shared.
        Prefs.instance = Prefs().apply { sharedPreferences = getSharedPreferences("Galtetix-69", MODE_PRIVATE); editor = sharedPreferences.edit() }
        // The factory is initialized before getInstance is first called.
        ApiClient.factory.init(applicationContext)
        api = ApiClient.factory.getInstance()
        // Restores the session from the value kept in preferences before any login check.
        api.updateSession("Galtetix-69", Prefs.instance.getString("mrpoopybutthole"))
        // Login outcomes reported through LoginListener, such as onLoginSuccess, come back to this
        // activity.
        api.accountApi.loginListener = this
        SetupViewsAction(this).run()
        CoroutineScope(Dispatchers.Main).launch { GradientAnimationCoroutine(this@AuthenticationActivity).invokeSuspend() }
        // A stored login skips the form and goes straight to the service step.
        if (Prefs.instance.isLoggedIn()) onLoginSuccess() else showStep(USERNAME, "Log in with your Instagram account.")
    }

    override fun onDestroy() {
        // Unbinds only when the bind was accepted, since unbinding a connection that was never
        // bound throws.
        if (bound) unbindService(this)
        super.onDestroy()
    }

    /**
     * Resets the input for every step; CHALLENGE and SERVICE hide the input, and only CHALLENGE
     * shows the second button, making the pair Email and Phone.
     */
    private fun showStep(next: Int, text: String) {
        step = next
        message.text = text
        input.text.clear()
        // Indexed by step: TWO_FACTOR (2) gives Code, CHALLENGE (3) an empty hint.
        input.hint = arrayOf("Username", "Password", "Code", "", "Code", "")[next]
        input.visibility = if (next == CHALLENGE || next == SERVICE) View.GONE else View.VISIBLE
        button.text = if (next == CHALLENGE) "Email" else "Next"
        altButton.visibility = if (next == CHALLENGE) View.VISIBLE else View.GONE
        altButton.text = "Phone"
    }

    /** One step of the login with the input's text; email picks the challenge's channel. */
    private fun submit(email: Boolean) {
        val text = input.text.toString()
        // At the service step the button toggles FgService, starting it when stopped and otherwise
        // closing the service API; with no connection nothing happens.
        if (step == SERVICE) return if (serviceApi?.getServiceState() == ServiceState.SERVICE_STOPPED) startFgService() else serviceApi?.close() ?: Unit
        // The username only advances the step here, with no request; text was read before showStep
        // clears the input.
        if (step == USERNAME) return showStep(PASSWORD, "Password for $text").also { username = text }
        val login = api.accountApi
        // Empty when the last answer held no challenge.
        val apiPath = answer.optJSONObject("challenge")?.optString("api_path") ?: ""
        // Disabled while the request runs, so a second tap cannot start a parallel login; it is
        // enabled again on the main thread afterwards.
        button.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            // Each branch yields the message to show, or null when it already moved to another
            // step; else covers CHALLENGE_CODE.
            val failure = when (step) {
                PASSWORD -> loginResult(login.login(username, text))
                TWO_FACTOR -> loginResult(login.twoFactorLogin(username, answer.getJSONObject("two_factor_info").getString("two_factor_identifier"), text))
                // email chooses the channel: the first button sends true and the second false.
                CHALLENGE -> when (val result = login.selectChallenge(apiPath, email)) {
                    is SelectionResult.Failure -> failed(result.exception)
                    else -> { ui { showStep(CHALLENGE_CODE, "Enter the code sent to your " + if (email) "email." else "phone.") }; null }
                }
                else -> when (val result = login.verifyChallenge(apiPath, text)) {
                    is VerificationResult.Success -> loggedIn()
                    is VerificationResult.Failure -> failed(result.exception)
                }
            }
            // A failure message replaces the current text; null leaves whatever the step set.
            ui { button.isEnabled = true; failure?.let { message.text = it } }
        }
    }

    /** Moves to the step a login answer asks for; gives the message of a failure. */
    private suspend fun loginResult(result: TwoFactorResult): String? = when (result) {
        is TwoFactorResult.Success -> loggedIn()
        is TwoFactorResult.TwoFactorRequired -> { ui { answer = result.data; showStep(TWO_FACTOR, "Enter your two-factor code.") }; null }
        is TwoFactorResult.ChallengeRequired -> { ui { answer = result.data; showStep(CHALLENGE, "Confirm it's you: where should the code go?") }; null }
        is TwoFactorResult.WrongPassword -> "Wrong password. ${result.message}"
        is TwoFactorResult.InvalidCredentials -> "Invalid credentials. ${result.message}"
        is TwoFactorResult.NoSuchUserFound -> { ui { showStep(USERNAME, "No such user. ${result.message}") }; null }
        is TwoFactorResult.TokenFailure -> "Instagram refused the login (${result.statusCode}). Try again later."
        is TwoFactorResult.Failure -> failed(result.exception)
    }

    /**
     * A negative status is shown as a connection problem; any other status, such as 400, appears
     * in the message.
     */
    private fun failed(e: ApiException) =
        if (e.statusCode < 0) "Could not reach Instagram. Check your connection." else "That did not work (${e.statusCode}). Try again."

    /**
     * Returns null so the caller shows no failure message.
     */
    private suspend fun loggedIn(): String? {
        LoginSuccessCoroutine(this).invokeSuspend()
        // Opened from the share screen's login prompt: the shared text goes back to it.
        if (intent.action == Intent.ACTION_SEND) ui { startActivity(Intent(intent).setClass(this, LinkHandlerActivity::class.java)); finish() }
        else if (!Prefs.instance.sharedPreferences.getBoolean("tut_finish", false)) ShowTutorialCoroutine(this).invokeSuspend()
        return null
    }

    /**
     * Launches block on the main thread without waiting, for callers on IO threads or service
     * callbacks.
     */
    private fun ui(block: () -> Unit) = CoroutineScope(Dispatchers.Main).launch { block() }

    /** After a login, or at start when logged in: binds FgService, which starts it if it is stopped. */
    override fun onLoginSuccess() {
        // When already bound the service is started directly; otherwise BIND_AUTO_CREATE creates
        // it, and onServiceConnected decides whether to start it.
        ui {
            showStep(SERVICE, "Connecting to GalteTix…")
            if (bound) startFgService() else bound = bindService(Intent(this, FgService::class.java), this, BIND_AUTO_CREATE)
        }
    }

    private fun startFgService() {
        // ContextCompat uses startForegroundService where the platform requires it and
        // startService on older versions.
        ContextCompat.startForegroundService(this, Intent(this, FgService::class.java))
        message.text = "GalteTix is starting…"
        button.text = "Stop"
    }

    /** Shows the service's state, or text instead of its name. */
    private fun showService(text: String? = null) {
        // Ignored outside the service step, so service callbacks cannot overwrite the login form.
        if (step != SERVICE) return
        val state = serviceApi?.getServiceState() ?: ServiceState.SERVICE_STOPPED
        // The array is indexed by the state's ordinal, so its texts must follow ServiceState's
        // declaration order.
        message.text = text ?: arrayOf("GalteTix is stopped.", "GalteTix is starting…", "GalteTix is running.", "GalteTix is stopping…")[state.ordinal]
        button.text = if (state == ServiceState.SERVICE_STOPPED) "Start" else "Stop"
        // The wandering animation runs only while the service is started.
        animationView.wanderEnabled = state == ServiceState.SERVICE_STARTED
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // Registers this activity for the service's callbacks at once; a stopped service is
        // started, otherwise its state is shown.
        serviceApi = (binder as CustomBinder).serviceApi.apply { setCallback(this@AuthenticationActivity) }
        if (serviceApi!!.getServiceState() == ServiceState.SERVICE_STOPPED) startFgService() else showService()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Later state reads fall back to stopped.
        serviceApi = null
    }

    /**
     * Service callbacks may come off the main thread, so each one updates the views through ui.
     */
    override fun onStopped() { ui { showService() } }
    override fun onStoppedFromQuickSettings() { ui { showService("GalteTix was stopped from Quick Settings.") } }
    override fun onReady() { ui { animationView.syncFailed = false; showService() } }
    override fun onError(reason: String) { ui { animationView.syncFailed = true; showService("GalteTix could not connect: $reason") } }
    /**
     * A logout leaves the service step and returns to the username form.
     */
    override fun onLoggedOut() { ui { showStep(USERNAME, "You have been logged out. Log in again.") } }
}

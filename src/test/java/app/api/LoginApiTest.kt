/*
 * Runs the account API's login and session jobs under Robolectric against a local InstagramServer:
 * password login, wrong credentials, two-factor, challenge, restoring a saved session, token
 * refresh and status checks. The server's accounts are built as fields, then setUp starts the
 * server and builds a client through startClient, which reads the same prefs the app uses. A login
 * counts as done when Prefs shows logged in, holds the account's pk under ds_user_id, and keeps a
 * saved session string whose sessionid cookie is non-empty. startClient is shared with
 * ThreadAndMediaApiTest.
 */
package app.api

import android.content.Context
import app.api.request.ToggleListener
import app.log.Prefs
import app.result.AuthResult.ProfileDetailsResult
import app.result.AuthResult.SelectionResult
import app.result.AuthResult.TwoFactorResult
import app.result.AuthResult.VerificationResult
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.InstagramServer

/** Login and session jobs of the API layer against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LoginApiTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own server and
     * accounts.
     */
    private val server = InstagramServer()
    private val alice = server.addAccount("alice", "secret", "Alice A")
    /**
     * With a two-factor code set, bob's password login comes back as TwoFactorRequired;
     * twoFactorLogin below rejects "000000" and accepts this code.
     */
    private val bob = server.addAccount("bob", "pw-bob", "Bob B").apply { twoFactorCode = "123456" }
    /**
     * With a challenge code set, carol's password login comes back as ChallengeRequired, finished
     * by verifyChallenge with this code.
     */
    private val carol = server.addAccount("carol", "pw-carol", "Carol C").apply { challengeCode = "654321" }
    private lateinit var client: ApiClient

    @Before
    fun setUp() {
        // The server starts before the client exists, so any request the client makes at start-up
        // reaches it.
        server.start()
        client = startClient()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * The saved session string under the key the app writes; after failed logins it reads as "".
     */
    private fun stored() = Prefs.instance.getString("mrpoopybutthole")

    private fun assertLoggedIn(pk: String) {
        assertTrue(Prefs.instance.isLoggedIn())
        assertEquals(pk, Prefs.instance.getString("ds_user_id"))
        // The stored string is the failure message, so a failing run shows what was actually
        // saved.
        assertTrue(stored(), Session.fromString(stored()).cookies.getCookie("sessionid")!!.value.toString().isNotEmpty())
    }

    /**
     * The cast throws if checkLoginStatus returns anything but Success, so a failed request fails
     * the test instead of reading as logged out.
     */
    private fun loggedIn(): Boolean = (client.accountApi.checkLoginStatus() as ProfileDetailsResult.Success).details.getBoolean("loggedin")

    @Test
    fun passwordLoginSavesSessionAndFetchesTimeline() {
        val result = client.accountApi.login("alice", "secret")
        assertTrue(result.toString(), result is TwoFactorResult.Success)
        assertLoggedIn(alice.pk)
        // The timeline request follows login on its own, so the loop polls the server's request
        // log every 20 ms for up to 5 s.
        val deadline = System.currentTimeMillis() + 5000
        while ("POST /api/v1/feed/timeline/" !in server.requests && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(server.requests.toString(), "POST /api/v1/feed/timeline/" in server.requests)
    }

    @Test
    fun wrongPasswordAndUnknownUserComeBackWithTheirMessages() {
        assertEquals(TwoFactorResult.WrongPassword("The password you entered is incorrect."), client.accountApi.login("alice", "nope"))
        assertEquals(TwoFactorResult.NoSuchUserFound("The username you entered doesn't appear to belong to an account."),
            client.accountApi.login("zed", "secret"))
        // Neither failed login saved a session.
        assertEquals("", stored())
    }

    @Test
    fun twoFactorLogin() {
        val required = client.accountApi.login("bob", "pw-bob") as TwoFactorResult.TwoFactorRequired
        // The identifier from the TwoFactorRequired answer has to be sent back with each code.
        val identifier = required.data.getJSONObject("two_factor_info").getString("two_factor_identifier")
        // A wrong code gives Failure, and the right code sent next with the same identifier still
        // succeeds.
        assertTrue(client.accountApi.twoFactorLogin("bob", identifier, "000000") is TwoFactorResult.Failure)
        assertTrue(client.accountApi.twoFactorLogin("bob", identifier, "123456") is TwoFactorResult.Success)
        assertLoggedIn(bob.pk)
    }

    @Test
    fun challengeChooseEmailThenSendCode() {
        val required = client.accountApi.login("carol", "pw-carol") as TwoFactorResult.ChallengeRequired
        // api_path from the challenge answer names the challenge for both selectChallenge and
        // verifyChallenge.
        val path = required.data.getJSONObject("challenge").getString("api_path")
        assertTrue(client.accountApi.selectChallenge(path, true) is SelectionResult.EmailSelectionSuccess)
        assertTrue(client.accountApi.selectChallenge(path, false) is SelectionResult.PhoneSelectionSuccess)
        assertTrue(client.accountApi.verifyChallenge(path, "111111") is VerificationResult.Failure)
        assertTrue(client.accountApi.verifyChallenge(path, "654321") is VerificationResult.Success)
        assertLoggedIn(carol.pk)
    }

    @Test
    fun sessionRestoredFromSavedString() {
        client.accountApi.login("alice", "secret")
        // An empty session string drops the session, so the server reports loggedin false.
        client.updateSession("Galtetix-69", "")
        assertEquals(false, loggedIn())
        // Feeding back the saved string restores the session without a new login.
        client.updateSession("Galtetix-69", stored())
        assertEquals(true, loggedIn())
        assertEquals("alice", (client.accountApi.checkLoginStatus() as ProfileDetailsResult.Success).details.getJSONObject("user").getString("username"))
    }

    @Test
    fun refreshKeepsSessionWithNewToken() {
        client.accountApi.login("alice", "secret")
        val before = client.session.authorization
        client.accountApi.refresh()
        val after = client.session.authorization
        // refresh swaps in a new authorization value and saves it, as the next line checks against
        // the stored session.
        assertNotEquals(before, after)
        assertEquals(after, Session.fromString(stored()).authorization)
        // Even with the sessionid cookie gone the check passes, so the refreshed authorization
        // alone carries the session.
        client.session.cookies.remove("sessionid")
        assertEquals(true, loggedIn())
    }

    @Test
    fun checkLoginStatusAndValidateForLiveAndDeadSession() {
        client.accountApi.login("alice", "secret")
        val toggles = ArrayList<Boolean>()
        val listener = object : ToggleListener { override fun onToggle(isEnabled: Boolean) { toggles.add(isEnabled) } }
        assertEquals(true, loggedIn())
        // validate reports true to the listener while the session is live and false after
        // endSessions, giving exactly [true, false].
        client.accountApi.validate(listener)
        server.endSessions()
        assertEquals(false, loggedIn())
        client.accountApi.validate(listener)
        assertEquals(listOf(true, false), toggles)
    }

    companion object {
        /** The app's own start: prefs "Galtetix-69", the factory's client and the stored session. */
        fun startClient(): ApiClient {
            val context = RuntimeEnvironment.getApplication()
            // Replaces the app's Prefs singleton so every read and write goes to the Robolectric
            // app's shared preferences.
            Prefs.instance = Prefs().apply {
                sharedPreferences = context.getSharedPreferences("Galtetix-69", Context.MODE_PRIVATE)
                editor = sharedPreferences.edit()
            }
            ApiClient.factory.init(context)
            // Loads whatever session was stored before; on a fresh run that string is "".
            return ApiClient.factory.getInstance().apply { updateSession("Galtetix-69", Prefs.instance.getString("mrpoopybutthole")) }
        }
    }
}

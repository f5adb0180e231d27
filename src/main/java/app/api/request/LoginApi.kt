package app.api.request

import api.error.ApiException
import app.api.ApiClient
import app.http.catchingRequest
import app.log.Prefs
import app.result.AuthResult.ProfileDetailsResult
import app.result.AuthResult.SelectionResult
import app.result.AuthResult.TwoFactorResult
import app.result.AuthResult.VerificationResult
import khttp.responses.Response
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Login (password, two-factor, challenge) and the checks of a stored session. Every call blocks.
 */
class LoginApi(val client: ApiClient) {
    val apiState get() = client.state
    lateinit var loginListener: LoginListener

    fun login(username: String, password: String): TwoFactorResult {
        val session = apiState.session
        val data = JSONObject().put("username", username)
            .put("enc_password", "#PWD_INSTAGRAM:0:${System.currentTimeMillis() / 1000}:$password")
            .put("device_id", session.deviceId()).put("guid", session.uuid).put("phone_id", session.uuid)
            .put("login_attempt_count", "0")
        val (response, exception) = catchingRequest(LoginRequest(client, data))
        response ?: return TwoFactorResult.Failure(exception!!)
        session.update(response)
        val json = runCatching { response.jsonObject }.getOrElse { JSONObject() }
        val message = json.optString("message")
        return when {
            response.statusCode == 200 -> TwoFactorResult.Success(loggedIn(response, json))
            json.optBoolean("two_factor_required") -> TwoFactorResult.TwoFactorRequired(json)
            message == "challenge_required" -> TwoFactorResult.ChallengeRequired(json)
            json.optString("error_type") == "bad_password" -> TwoFactorResult.WrongPassword(message)
            json.optString("error_type") == "invalid_user" -> TwoFactorResult.NoSuchUserFound(message)
            json.optBoolean("invalid_credentials") -> TwoFactorResult.InvalidCredentials(message)
            response.statusCode == 403 -> TwoFactorResult.TokenFailure(response.statusCode, response.text)
            else -> TwoFactorResult.Failure(ApiException(response.statusCode, response.text))
        }
    }

    fun twoFactorLogin(username: String, twoFactorIdentifier: String, code: String): TwoFactorResult {
        val session = apiState.session
        val (response, exception) = catchingRequest(TwoFactorLoginRequest(this, form(
            "verification_code" to code, "two_factor_identifier" to twoFactorIdentifier, "username" to username,
            "device_id" to session.deviceId(), "guid" to session.uuid, "verification_method" to "1",
            "trust_this_device" to "1", "_csrftoken" to session.csrfToken())))
        response ?: return TwoFactorResult.Failure(exception!!)
        return if (response.statusCode() == 200) TwoFactorResult.Success(loggedIn(response.response, response.json()))
        else TwoFactorResult.Failure(ApiException(response.statusCode(), response.text()))
    }

    /** Asks for the challenge code by email, or else by phone. */
    fun selectChallenge(apiPath: String, email: Boolean): SelectionResult {
        val (response, exception) = catchingRequest(ChallengeRequest(this, apiPath, "choice=" + (if (email) 1 else 0)))
        response ?: return SelectionResult.Failure(exception!!)
        if (response.statusCode() != 200) return SelectionResult.Failure(ApiException(response.statusCode(), response.text()))
        val json = response.json()
        return if (json.optString("step_name") == "verify_email") SelectionResult.EmailSelectionSuccess(json)
        else SelectionResult.PhoneSelectionSuccess(json)
    }

    fun verifyChallenge(apiPath: String, code: String): VerificationResult {
        val (response, exception) = catchingRequest(AuthenticatedChallengeRequest(this, apiPath, form("security_code" to code)))
        response ?: return VerificationResult.Failure(exception!!)
        return if (response.statusCode() == 200 && response.json().has("logged_in_user"))
            VerificationResult.Success(loggedIn(response.response, response.json()))
        else VerificationResult.Failure(ApiException(response.statusCode(), response.text()))
    }

    /** Tells the listener whether the stored session is still logged in. */
    fun validate(listener: ToggleListener) {
        val result = checkLoginStatus()
        listener.onToggle(result is ProfileDetailsResult.Success && result.details.getBoolean("loggedin"))
    }

    /** Refreshes the session's token and cookies and saves the session. */
    fun refresh() {
        val (response, _) = catchingRequest(SessionRequest(client))
        if (response?.statusCode == 200) {
            apiState.session.update(response)
            client.saveSession()
        }
    }

    fun checkLoginStatus(): ProfileDetailsResult {
        val (response, exception) = catchingRequest { client.get("/api/v1/accounts/current_user/") }
        response ?: return ProfileDetailsResult.Failure(exception!!)
        return if (response.statusCode() == 200) ProfileDetailsResult.Success(response.json())
        else ProfileDetailsResult.Failure(ApiException(response.statusCode(), response.text()))
    }

    /** Keeps the new session, saves it with the logged-in user, and runs the post-login routine. */
    private fun loggedIn(response: Response, json: JSONObject): JSONObject {
        val session = apiState.session
        session.update(response)
        session.uid = json.getJSONObject("logged_in_user").getString("pk")
        client.saveSession()
        Prefs.instance.setLoggedIn(true)
        Prefs.instance.setUserId(session.uid)
        CoroutineScope(Dispatchers.IO).launch { PostLoginRoutine(client)(this) }
        return json
    }

    private fun form(vararg pairs: Pair<String, String>) =
        pairs.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
}

/*
 * Models the outcomes of authentication, profile and post operations as one sealed hierarchy of
 * immutable data classes. Each nested sealed class groups the possible outcomes of one operation,
 * so a `when` over that nested type can be exhaustive without an else branch. Every nested type
 * has a Failure case carrying an ApiException, and success payloads are mostly raw JSONObject
 * values, with typed Profile lists or PostData in a few places. Because each case is a data class,
 * two results with equal payloads compare equal.
 */
package app.result

import api.error.ApiException
import api.model.Profile
import app.media2.PostData
import org.json.JSONObject

/**
 * The common root lets one return type or channel carry any nested result, and a `when` on
 * AuthResult can match whole nested sealed classes rather than every leaf.
 */
sealed class AuthResult {

    sealed class LoginResult : AuthResult() {
        data class Success(val data: JSONObject) : LoginResult()

        data class Failure (val exception: ApiException) : LoginResult()
    }

    sealed class SignupResult : AuthResult() {
        data class Success(val data: JSONObject) : SignupResult()
        data class Failure (val exception: ApiException) : SignupResult()
    }

    /**
     * Besides Success and Failure, this type separates outcomes that carry only a message, one
     * that carries a status code plus message, and two that carry JSON, so an exhaustive `when`
     * must handle all eight cases.
     */
    sealed class TwoFactorResult : AuthResult() {
        data class Success(val data: JSONObject) : TwoFactorResult()
        data class Failure (val exception: ApiException) : TwoFactorResult()

        data class WrongPassword(val message: String) : TwoFactorResult()
        data class InvalidCredentials(val message: String) : TwoFactorResult()

        data class NoSuchUserFound(val message: String) : TwoFactorResult()

        data class TokenFailure(val statusCode: Int, val message: String) : TwoFactorResult()

        data class ChallengeRequired(val data: JSONObject): TwoFactorResult()

        data class TwoFactorRequired(val data: JSONObject): TwoFactorResult()
    }

    sealed class PasswordResetResult : AuthResult() {
        data class Success(val data: JSONObject) : PasswordResetResult()
        data class Failure (val exception: ApiException) : PasswordResetResult()
    }

    sealed class VerificationResult : AuthResult() {
        data class Success(val data: JSONObject): VerificationResult()

        data class Failure(val exception: ApiException): VerificationResult()
    }

    /**
     * There are two success cases, email and phone, both holding JSON, so callers tell them apart
     * by type rather than by reading the payload.
     */
    sealed class SelectionResult : AuthResult() {
        data class EmailSelectionSuccess(val data: JSONObject): SelectionResult()

        data class Failure(val exception: ApiException): SelectionResult()

        data class PhoneSelectionSuccess(val data: JSONObject): SelectionResult()
    }

    sealed class LogoutResult : AuthResult() {
        data class Success(val data: JSONObject) : LogoutResult()
        data class Failure(val exception: ApiException) : LogoutResult()
    }


    // Profile-related results
    sealed class ProfileDetailsResult : AuthResult() {
        data class Success(val details: JSONObject) : ProfileDetailsResult()
        data class Failure(val exception: ApiException) : ProfileDetailsResult()
    }

    sealed class FollowersResult : AuthResult() {
        data class Success(
            val profileHasFollower: Boolean,
            val profiles: List<Profile>
        ) : FollowersResult()
        data class Failure(val exception: ApiException) : FollowersResult()
    }

    sealed class ProfileListResult : AuthResult() {
        /**
         * Both cases carry attempt, so a consumer knows which try produced the outcome whether it
         * succeeded or failed.
         */
        data class Success(val profiles: List<Profile>, val attempt: Int) : ProfileListResult()
        data class Failure(val exception: ApiException, val attempt: Int) : ProfileListResult()
    }

    // Post-related results
    sealed class PostDetailsResult : AuthResult() {
        /**
         * postDetails is nullable, so Success alone does not guarantee that PostData is present.
         */
        data class Success(val postDetails: PostData?) : PostDetailsResult()
        data class Failure(val exception: ApiException) : PostDetailsResult()
    }

    sealed class PrivateAccountResult : AuthResult() {
        data class Success(
            val postDetails: PostData?,
            val isPrivateAccount: Boolean
        ) : PrivateAccountResult()

        /**
         * Carries the user name and private flag in place of post data.
         */
        data class PartialSuccess(
            val userName: String,
            val isPrivateAccount: Boolean
        ) : PrivateAccountResult()

        data class Failure(val exception: ApiException) : PrivateAccountResult()
    }

    sealed class JsonObjectResult : AuthResult() {
        data class Success(val jsonObject: JSONObject) : JsonObjectResult()
        data class Failure(val exception: ApiException) : JsonObjectResult()
    }

    sealed class StatusResult: AuthResult() {
        data class Success(val statusCode: Int): StatusResult()
        data class Failure(val exception: ApiException): StatusResult()
    }

    /**
     * Same shape as StatusResult but a distinct type, so a value of one never matches a branch
     * written for the other.
     */
    sealed class StatusOutcome: AuthResult() {
        data class Success(val statusCode: Int): StatusOutcome()
        data class Failure(val exception: ApiException): StatusOutcome()
    }

    /**
     * Likewise separate from JsonObjectResult despite the identical shape.
     */
    sealed class JsonResult : AuthResult(){
        data class Success(val json: JSONObject): JsonResult()

        data class Failure(val exception: ApiException): JsonResult()
    }
}

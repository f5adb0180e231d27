package app.log

import android.content.SharedPreferences

/**
 * sharedPreferences and editor must be assigned before any call. Every setter uses commit(), so
 * each write is synchronous before returning.
 */
class Prefs {

    companion object {
        lateinit var instance: Prefs
    }

    lateinit var sharedPreferences: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    /**
     * A missing or null value reads as an empty string.
     */
    fun getString(key: String): String = sharedPreferences.getString(key, "") ?: ""

    fun isTermsAgreed(): Boolean = sharedPreferences.getBoolean("agree_ta" , false)

    /**
     * Boot start defaults to true when never set.
     */
    fun isBootStartEnabled(): Boolean = sharedPreferences.getBoolean("boot_start" , true)

    fun isCaptionDisabled(): Boolean = sharedPreferences.getBoolean("disable_caption" , false)

    fun isLoggedIn(): Boolean = sharedPreferences.getBoolean("logged_in" , false)

    fun isProfileActive(): Boolean = sharedPreferences.getBoolean("ig_profile_active" , false)

    fun isDeletePostAfterForward(): Boolean = sharedPreferences.getBoolean("delete_post_after_forward" , false)

    fun putString(key: String, value: String) {
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * Each step commits separately: logged out, seq_id set to "0", one key removed, last_sync
     * zeroed, ds_user_id blanked.
     */
    fun clearSession() {

        setLoggedIn(false)
        putString("seq_id", "0")
        editor.remove("mrpoopybutthole")
        editor.commit()

        setLastSync(0)
        setUserId("")

    }

    fun setTermsAgreed(agreed: Boolean) {
        editor.putBoolean("agree_ta", agreed)
        editor.commit()
    }

    fun setLastSync(time: Long) {
        editor.putLong("last_sync", time)
        editor.commit()
    }

    fun setLoggedIn(loggedIn: Boolean) {
        editor.putBoolean("logged_in", loggedIn)
        editor.commit()
    }

    fun setUserId(userId: String) {
        editor.putString("ds_user_id", userId)
        editor.commit()
    }

}

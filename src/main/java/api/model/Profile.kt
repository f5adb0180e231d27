/*
 * Builds a user profile from a JSON object. A reader copies the known keys into the mutable fields
 * and returns the same instance, so reading and logging can be chained.
 */
package api.model

import app.log.Logger
import org.json.JSONObject

/**
 * isGroup, hdDpLink and dpResolution are set by neither reader, so they keep their constructor
 * values.
 */
data class Profile(
    var json: JSONObject,
    var pk: String = "",
    var username: String = "",
    var fullName: String = "",
    var isPrivate: Boolean = false,
    var profilePicUrl: String = "",
    var profilePicID: String = "",
    var isVerified: Boolean = false,
    var isGroup: Boolean = false,
    var hdDpLink: String = "",
    var dpResolution: String = ""
)
{
    /**
     * Takes the identifier from the "pk" key; fields whose key is absent keep their current value.
     */
    fun readFromPkJson(): Profile
    {
        if (json.has("pk")) pk = json.getString("pk")
        if (json.has("username")) username = json.getString("username")
        // Only the exact text "true" sets the flag; any other value that is present sets it to
        // false.
        if (json.has("is_private")) isPrivate = json.getString("is_private") == "true"
        if (json.has("full_name")) fullName = json.getString("full_name")
        if (json.has("profile_pic_url")) profilePicUrl = json.getString("profile_pic_url")
        if (json.has("profile_pic_id")) profilePicID = json.getString("profile_pic_id")
        if (json.has("is_verified")) isVerified = json.getString("is_verified") == "true"

        return this
    }

    fun readFromIdJson(): Profile
    {
        // Same as readFromPkJson, except that the identifier comes from the "id" key.
        if (json.has("id")) pk = json.getString("id")
        if (json.has("username")) username = json.getString("username")
        if (json.has("is_private")) isPrivate = json.getString("is_private") == "true"
        if (json.has("full_name")) fullName = json.getString("full_name")
        if (json.has("profile_pic_url")) profilePicUrl = json.getString("profile_pic_url")
        if (json.has("profile_pic_id")) profilePicID = json.getString("profile_pic_id")
        if (json.has("is_verified")) isVerified = json.getString("is_verified") == "true"

        return this
    }

    /**
     * Logs every field except hdDpLink and dpResolution, which neither reader sets.
     */
    fun printProfile(): Profile
    {
        Logger.debugObject("System.out", "pk: $pk"
                + "\nusername: $username"
                + "\nfullname: $fullName"
                + "\nisPrivate: $isPrivate"
                + "\nprofilePicURL: $profilePicUrl"
                + "\nprofilePicID: $profilePicID"
                + "\nisVerified: $isVerified"
                + "\nisGroup: $isGroup")
        return this
    }

}

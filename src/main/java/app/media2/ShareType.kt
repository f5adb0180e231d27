/*
 * Share kinds, each paired with the string value it stands for.
 */
package app.media2

enum class ShareType(val value: String) {
    MEDIA_SHARE("media_share"),
    FELIX_SHARE("felix_share"),
    MEDIA("media"),
    TEXT("text"),
    PLACEHOLDER("placeholder"),
    CLIP("clip"),
    STORY_SHARE("story_share"),
    UNKNOWN("");
}

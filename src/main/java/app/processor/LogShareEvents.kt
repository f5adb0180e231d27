/*
 * Maps a shared post's media kind and share type to one analytics event name, then logs it, plus a
 * generic post_shared event unless it was a story.
 */
package app.processor

import android.os.Bundle
import app.media2.MediaKind
import app.media2.QueueObject
import app.media2.ShareType
import app.media2.VideoMedia

/**
 * Logs the analytics events for a shared post
 */
fun logShareEvents(processor: Processor,share: QueueObject) {

    val eventName = when (share.postData.mediaType) {
        MediaKind.IMAGE -> if (share.messageData.itemType == ShareType.STORY_SHARE) "story_shared" else "image_shared"
        // Runtime over 60 is checked first, so a 61-second clip logs igtv_shared, not reel_shared.
        MediaKind.VIDEO -> when {
            (share.postData.mediaData as VideoMedia).runTime.toDouble() > 60 -> "igtv_shared"
            share.messageData.itemType == ShareType.CLIP -> "reel_shared"
            share.messageData.itemType == ShareType.STORY_SHARE -> "story_shared"
            else -> "video_shared"
        }
        MediaKind.CAROUSEL -> "carousel_shared"
        else -> "unknown_shared"
    }

    // Unknown kinds log no event at all.
    if(eventName != "unknown_shared") {
        processor.fireBaseInstance.logEvent(
            eventName,
            Bundle()
        )

        // Stories are left out of the post_shared count.
        if(eventName != "story_shared") {
            processor.fireBaseInstance.logEvent(
                "post_shared",
                Bundle()
            )
        }
    }
}

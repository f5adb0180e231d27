/*
 * Bundles a post and its sync message with the owner's pk and picture URL and the recipients' pks
 * and picture URLs.
 */
package app.media2

data class QueueObject(
    val postData: PostData,
    val messageData: MessageSync,
    val ownerPk: String,
    val ownerProfilePicUrl: String,
    val recipientPkList: List<String>,
    val recipientProfilePicUrlList: List<String>
)

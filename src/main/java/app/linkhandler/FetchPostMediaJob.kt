/*
 * Downloads the media of a shared post and hands it to LinkHandlerActivity, moving its share
 * view's progress bar along the way. run picks a path by request.mediaType. An image is one
 * download. A video is its file, then a thumbnail download started from the first download's
 * onComplete. A carousel is two batch downloads on an IO coroutine. Every listener callback posts
 * its UI work to the main dispatcher and ends in onDetailsAvailable with a list of MediaPacket, or
 * in onProcessingFailed or onUnavailable. Progress starts at 0.3 on each path and is scaled into
 * bands that end at 1.0.
 */
package app.linkhandler

import app.download.DownloadListener
import app.download.Downloader
import app.media.MediaPacket
import app.media2.InternetAvailability
import app.media2.MediaKind
import app.media2.PostData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import galtetix.ig.activities.LinkHandlerActivity

/**
 * Holds the activity that receives results and the post whose mediaData supplies the URLs.
 */
class FetchPostMediaJob(val activity: LinkHandlerActivity, val request: PostData) {

    /**
     * Results reach the activity only through the listener callbacks, never as a return value.
     */
    fun run() {
        val downloader = Downloader()
        // Content types other than IMAGE, VIDEO and CAROUSEL do nothing.
        when (request.mediaType) {
            MediaKind.IMAGE -> {
                // Only the first URL is used. If the list is empty, get(0) throws
                // IndexOutOfBoundsException; if mediaData or urls is null, a null URL is passed to
                // download.
                val imageUrl = request.mediaData?.urls?.get(0)

                downloader.download(imageUrl, true, object : DownloadListener {
                    override fun onProgress(value: Double) {
                        CoroutineScope(Dispatchers.Main).launch {
                            // Maps download progress onto the 0.3 to 1.0 band, so a value of 0.5
                            // shows 0.65.
                            activity.linkShareView?.setPercentage(0.3 + (value * 0.7))
                        }
                    }

                    override fun onComplete(id: Int, data: ByteArray) {
                        CoroutineScope(Dispatchers.Main).launch {
                            activity.linkShareView?.setPercentage(1.0)
                            // The image bytes fill both slots of the packet and serve as their own
                            // thumbnail.
                            activity.onDetailsAvailable(
                                request,
                                listOf(MediaPacket(MediaKind.IMAGE, data, data))
                            )
                        }
                    }

                    override fun onError(id: Int) {
                        CoroutineScope(Dispatchers.Main).launch { activity.onProcessingFailed() }
                    }

                })
            }

            MediaKind.VIDEO -> {
                val videoUrl = request.mediaData?.urls?.get(0)

                downloader.download(videoUrl, true, object : DownloadListener {
                    override fun onProgress(value: Double) {
                        CoroutineScope(Dispatchers.Main).launch {
                            // The video takes the 0.3 to 0.8 band and leaves 0.8 to 1.0 for the
                            // thumbnail, so a value of 0.5 shows 0.55.
                            activity.linkShareView?.setPercentage(0.3 + (value * 0.5))
                        }
                    }

                    override fun onComplete(id: Int, videoArray: ByteArray) {
                        // The thumbnail download starts only after the video finishes, and this
                        // closure holds videoArray until the thumbnail arrives. first() takes the
                        // map's first key in iteration order and throws NoSuchElementException
                        // when the map has no keys.
                        val thumbNailUrl =
                            request.mediaData?.thumbNailUrls?.keys?.first()

                        downloader.download(thumbNailUrl, false, object : DownloadListener {
                            override fun onProgress(value: Double) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    activity.linkShareView?.setPercentage(0.8 + (value * 0.2))
                                }
                            }

                            override fun onComplete(id: Int, data: ByteArray) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    activity.linkShareView?.setPercentage(1.0)
                                    // Packs the video and its thumbnail into one packet; if either
                                    // download fails, onProcessingFailed is called instead.
                                    activity.onDetailsAvailable(
                                        request,
                                        listOf(MediaPacket(MediaKind.VIDEO, videoArray, data))
                                    )
                                }
                            }

                            override fun onError(id: Int) {
                                CoroutineScope(Dispatchers.Main).launch { activity.onProcessingFailed() }
                            }

                        })
                    }

                    override fun onError(id: Int) {
                        CoroutineScope(Dispatchers.Main).launch { activity.onProcessingFailed() }
                    }

                })
            }

            MediaKind.CAROUSEL -> {
                // This maps each URL to its MediaKind. It is looked up by URL below, so keys must
                // match the entries of urls.
                val urlType = request.mediaData?.urlType
                val urls = request.mediaData?.urls
                // The keys are copied into a list so they can be paired with urls by position.
                val thumbnailUrls =
                    request.mediaData?.thumbNailUrls?.keys?.toList()

                // Both batch downloads and the wait loop run on an IO coroutine, which keeps the
                // loop off the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                // Both listeners share these flags. Either onComplete or onError sets isComplete
                // and releases the wait loop. isError stops delivery, because onError has already
                // told the activity.
                var isComplete = false
                var isError = false
                val galleryBytes =
                    downloader.downloadMulti(urls, true, object : DownloadListener {
                        override fun onProgress(value: Double) {
                            CoroutineScope(Dispatchers.Main).launch {
                                // Gallery progress fills the 0.3 to 0.8 band, so a value of 0.4
                                // shows 0.5.
                                activity.linkShareView?.setPercentage(0.3 + (value * 0.5))
                            }

                        }

                        override fun onComplete(id: Int, data: ByteArray) {
                            CoroutineScope(Dispatchers.Main).launch {
                            activity.linkShareView?.setPercentage(0.80)
                            }

                            isComplete = true
                        }

                        override fun onError(id: Int) {
                            isError = true
                            isComplete = true
                            // Failures while online go to onProcessingFailed. Offline failures show
                            // the no-internet state instead.
                            if (InternetAvailability.isInternetAvailable()) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    activity.onProcessingFailed()
                                }
                            } else
                                CoroutineScope(Dispatchers.Main).launch {
                                    activity.onUnavailable()
                                }

                        }

                    })

                val galleryThumbnailBytes =
                    downloader.downloadMulti(thumbnailUrls, true, object : DownloadListener {
                        override fun onProgress(value: Double) {
                            CoroutineScope(Dispatchers.Main).launch {
                                // Thumbnail progress fills the last band, 0.8 to 1.0.
                                activity.linkShareView?.setPercentage(0.80 + (value * 0.2))
                            }
                        }

                        override fun onComplete(id: Int, data: ByteArray) {
                            CoroutineScope(Dispatchers.Main).launch {
                                activity.linkShareView?.setPercentage(1.0)
                            }

                            isComplete = true
                        }

                        override fun onError(id: Int) {
                            isError = true
                            isComplete = true
                            if (InternetAvailability.isInternetAvailable()) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    activity.onProcessingFailed()
                                }
                            } else
                                CoroutineScope(Dispatchers.Main).launch {
                                    activity.onUnavailable()
                                }
                        }

                    })

                    // Busy-wait until a listener reports completion or failure
                    while (!isComplete) {
                    }

                    // This is reached only after both downloadMulti calls have returned and a
                    // listener has set isComplete.
                    if (!isError) {
                        CoroutineScope(Dispatchers.Main).launch {
                            val mediaPacketList = ArrayList<MediaPacket>()
                            // Packets are built by position: entry i pairs galleryBytes[i] with
                            // galleryThumbnailBytes[i], so the thumbnail batch needs at least as
                            // many entries as the gallery batch. The kind is looked up by urls[i]
                            // and is null when urlType lacks that URL.
                            for (i in galleryBytes.indices) {
                                val kind = urlType?.get(urls?.get(i))
                                mediaPacketList.add(
                                    MediaPacket(
                                        kind,
                                        galleryBytes[i],
                                        galleryThumbnailBytes[i]
                                    )
                                )
                            }
                            // Delivers the whole carousel in one call, in the order of urls.
                            activity.onDetailsAvailable(request, mediaPacketList)
                        }
                    }
                }
            }

            else -> {}
        }
    }
}

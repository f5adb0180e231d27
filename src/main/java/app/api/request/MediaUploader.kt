/*
 * Downloads a photo or video from a URL into memory and re-uploads the bytes in one request to a
 * rupload endpoint, returning the server's JSON or a failure. Each upload method creates a
 * download listener that scales download progress by a layout-derived factor and clears a success
 * flag on error. The method checks that flag before uploading, and after a 200 response it reports
 * twice the factor as progress. Video uploads share a per-instance URL cache, so links differing
 * only in their _nc_rid parameter download from the first URL seen.
 */
package app.api.request

import api.error.ApiException
import app.api.ApiClient
import app.callback.ImageLoaderCallback
import app.callback.LayoutMetrics
import app.cookie.CookieHeader
import app.download.DownloadListener
import app.download.Downloader
import app.http.catchingRequest
import app.http.normalRequest
import app.instagram.endpoints.Endpoints
import app.instagram.endpoints.RequestHelper
import app.log.Logger
import app.media2.VideoMedia
import app.result.AuthResult
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import java.util.regex.Pattern

/**
 * One instance keeps its urlCache across calls, so video deduplication only spans uploads made
 * through the same uploader.
 */
class MediaUploader(val client: ApiClient) {

    /**
     * Maps a video URL with its _nc_rid parameter stripped to the first full URL seen for it;
     * entries are added in uploadVideo and never removed here.
     */
    val urlCache = HashMap<String, String>()
    /**
     * Matches _nc_rid only when it sits between two ampersands, so as a first or last query
     * parameter it stays in the key.
     */
    val ridPattern = "&_nc_rid=[a-zA-Z0-9]*&"

    fun uploadPhoto(url: String, callback: ImageLoaderCallback?): AuthResult.JsonResult {
        // The millisecond clock gives the upload id, which goes into the rupload params and
        // prefixes the entity name.
        val uploadId = System.currentTimeMillis().toString()
        // nextLong's upper bound is exclusive, so the suffix is always nine digits; with upload id
        // 42 a name looks like 42_0_123456789.
        val entityName = "${uploadId}_0_${ThreadLocalRandom.current().nextLong(100000000L, 999999999L)}"
        val downloader = Downloader()
        // With a factor of 0.25, download progress p is reported as 0.25 * p, and a successful
        // upload then reports 0.5.
        val ratioAdjustFactor = LayoutMetrics.getDownloadRatio()
        val uploadCallback = PhotoUploadCallback(callback, true, ratioAdjustFactor)
        // The whole file is held in memory and later sent as one body with offset 0.
        val byteArr = downloader.download(url, true, uploadCallback)
        // success starts true and only the listener's onError clears it; it is read once download
        // has returned.
        if (uploadCallback.success) {
            // catchingRequest yields a response or the exception it caught; headers are rebuilt
            // from the current session, and cookie-based values such as x-mid are null when that
            // cookie is absent.
            val (httpResponse, exception) = catchingRequest {
                val session = client.session
                normalRequest(
                    Endpoints.api + String.format("/rupload_igphoto/%s", entityName),
                    mapOf("x_fb_waterfall_id" to UUID.randomUUID().toString(),
                        "x-entity-length" to byteArr.size.toString(),
                        "x-entity-name" to entityName,
                        "x-instagram-rupload-params" to "{\"upload_id\":\"" + uploadId + "\",\"media_type\":\"1\",\"retry_context\":\"{\\\"num_reupload\\\":0,\\\"num_step_auto_retry\\\":0,\\\"num_step_manual_retry\\\":0}\",\"image_compression\":\"{\\\"lib_name\\\":\\\"moz\\\",\\\"lib_version\\\":\\\"3.1.m\\\",\\\"quality\\\":\\\"0\\\"}\",\"xsharing_user_ids\":\"[]\"}",
                        "x-entity-type" to "image/jpeg",
                        "offset" to "0",
                        "x-ig-connection-type" to "WIFI",
                        "x-ig-capabilities" to "3brTvw8=",
                        "x-ig-app-id" to "IG_APP_ID",
                        "user-agent" to RequestHelper.headerBuilder.userAgent(session.deviceInfo(), session.appInfo()),
                        "accept-language" to "en-US",
                        "cookie" to CookieHeader.build(session.cookies),
                        "authorization" to session.authorization,
                        "x-mid" to session.cookies.getCookie("mid")?.value?.toString(),
                        "ig-u-ig-direct-region-hint" to "FTW",
                        "ig-u-shbid" to session.cookies.getCookie("shbid")?.value?.toString(),
                        "ig-u-shbts" to session.cookies.getCookie("shbts")?.value?.toString(),
                        "ig-u-ds-user-id" to session.cookies.getCookie("ds_user_id")?.value?.toString(),
                        "ig-u-rur" to session.cookies.getCookie("rur")?.value?.toString(),
                        "content-type" to "application/octet-stream",
                        "content-length" to byteArr.size.toString(),
                        "accept-encoding" to "zstd, gzip, deflate",
                        "x-fb-http-engine" to "Liger"),
                    emptyMap(),
                    byteArr
                )
            }
            if (httpResponse != null) {
                Logger.debugObject("System.out", httpResponse)
                Logger.debugObject("System.out", exception)
                // Any status other than 200, including other 2xx codes, becomes a failure carrying
                // the status and response text.
                if (httpResponse.statusCode() != 200) {
                    if (callback != null) {
                        callback.onProcessingError("UPLOAD_FAIL")
                    }
                    return AuthResult.JsonResult.Failure(ApiException(httpResponse.statusCode(), httpResponse.text()))
                }
                if (callback != null) {
                    callback.setRatio(2 * ratioAdjustFactor)
                }
                return AuthResult.JsonResult.Success(httpResponse.json())
            }
            // With no response, the caught exception becomes the failure.
            return AuthResult.JsonResult.Failure(exception!!)
        }
        // This 403 is a local code for a failed download, not a server reply; the listener has
        // already sent UPLOAD_FAIL to the callback.
        return AuthResult.JsonResult.Failure(ApiException(403, "download failure"))
    }

    /**
     * Unlike uploadPhoto, the caller supplies uploadId, and only the first entry of
     * videoMedia.urls is used, so that list must not be empty.
     */
    fun uploadVideo(videoMedia: VideoMedia, uploadId: String, callback: ImageLoaderCallback?): AuthResult.JsonResult {
        val entityName = "${uploadId}_0_${ThreadLocalRandom.current().nextLong(100000000L, 999999999L)}"
        val downloadUrl: String
        val url = videoMedia.urls[0]
        val m = Pattern.compile(ridPattern).matcher(videoMedia.urls[0])
        // For v.mp4?a=1&_nc_rid=xY9&b=2 the match covers &_nc_rid=xY9&, and cutting from end - 1
        // keeps the second ampersand, giving v.mp4?a=1&b=2; with no match both indices are -1 and
        // the key is the URL as is.
        val rxMatchIndices = if (m.find()) intArrayOf(m.start(), m.end()) else intArrayOf(-1, -1)
        // Cache key: the URL without its _nc_rid parameter, so repeated links to the same video reuse one URL
        val cacheKey = if (rxMatchIndices[0] < 0) videoMedia.urls[0] else videoMedia.urls[0].substring(0, rxMatchIndices[0]) + videoMedia.urls[0].substring(rxMatchIndices[1] - 1)
        val ratioAdjustFactor = LayoutMetrics.getDownloadRatio()
        // On a hit the earlier URL is downloaded instead of the one passed in, even though the two
        // differ in _nc_rid.
        if (urlCache.containsKey(cacheKey)) {
            Logger.error("VIDEO UPLOAD", "Duplicate URL FOUND! Using OLD URL FROM TABLE")
            downloadUrl = urlCache[cacheKey]!!
        } else {
            downloadUrl = url
            // The URL is stored before the download, so it stays cached even if this download
            // fails.
            urlCache[cacheKey] = url
        }
        val downloader = Downloader()
        val uploadCallback = VideoUploadCallback(callback, true, ratioAdjustFactor)
        val byteArr = downloader.download(downloadUrl, true, uploadCallback)
        // size is taken before the success check and fills both x-entity-length and
        // content-length.
        val size = byteArr.size
        if (uploadCallback.success) {
            // Same request shape as the photo upload, but on the video path with media_type 2, the
            // media's width and height, and a duration made by deleting dots from runTime, e.g.
            // 12.5 becomes 125.
            val (res, exception) = catchingRequest {
                val session = client.session
                normalRequest(
                    Endpoints.api + String.format("/rupload_igvideo/%s", entityName),
                    mapOf("X_FB_VIDEO_WATERFALL_ID" to UUID.randomUUID().toString(),
                        "x-entity-length" to size.toString(),
                        "x-entity-name" to entityName,
                        "x-instagram-rupload-params" to  ("{\"upload_media_height\":\"${videoMedia.height}\",\"direct_v2\":\"1\",\"rotate\":\"0\",\"xsharing_user_ids\":\"[]\",\"upload_media_width\":\"${videoMedia.width}\",\"hflip\":\"false\",\"upload_media_duration_ms\":\"${videoMedia.runTime.replace(".", "")}\",\"upload_id\":\"$uploadId\",\"retry_context\":\"{\\\"num_reupload\\\":0,\\\"num_step_auto_retry\\\":0,\\\"num_step_manual_retry\\\":0}\",\"media_type\":\"2\"}"),
                        "x-entity-type" to "video/mp4",
                        "offset" to "0",
                        "x-ig-connection-type" to "WIFI",
                        "x-ig-capabilities" to "3brTvw8=",
                        "x-ig-app-id" to "IG_APP_ID",
                        "user-agent" to RequestHelper.headerBuilder.userAgent(session.deviceInfo(), session.appInfo()),
                        "accept-language" to "en-US",
                        "cookie" to CookieHeader.build(session.cookies),
                        "authorization" to session.authorization,
                        "x-mid" to session.cookies.getCookie("mid")?.value?.toString(),
                        "ig-u-ig-direct-region-hint" to "FTW",
                        "ig-u-shbid" to session.cookies.getCookie("shbid")?.value?.toString(),
                        "ig-u-shbts" to session.cookies.getCookie("shbts")?.value?.toString(),
                        "ig-u-ds-user-id" to session.cookies.getCookie("ds_user_id")?.value?.toString(),
                        "ig-u-rur" to session.cookies.getCookie("rur")?.value?.toString(),
                        "content-type" to "application/octet-stream",
                        "content-length" to size.toString(),
                        "accept-encoding" to "zstd, gzip, deflate",
                        "x-fb-http-engine" to "Liger"),
                    emptyMap(),
                    byteArr
                )
            }
            if (res != null) {
                Logger.debugObject("System.out", res)
                Logger.debugObject("System.out", exception)
                if (res.statusCode() != 200) {
                    if (callback != null) {
                        callback.onProcessingError("UPLOAD_FAIL")
                    }
                    return AuthResult.JsonResult.Failure(ApiException(res.statusCode(), res.text()))
                }
                if (callback != null) {
                    callback.setRatio(2 * ratioAdjustFactor)
                }
                return AuthResult.JsonResult.Success(res.json())
            }
            return AuthResult.JsonResult.Failure(exception!!)
        }
        return AuthResult.JsonResult.Failure(ApiException(403, "download failure"))
    }

    /**
     * Bridges download events to the optional UI callback; success is the flag uploadPhoto checks
     * after the download.
     */
    class PhotoUploadCallback(val callback: ImageLoaderCallback?, var success: Boolean, val ratio: Double) : DownloadListener {
        override fun onProgress(progress: Double) {
            callback?.setRatio(ratio * progress)
        }

        override fun onError(code: Int) {
            if (callback != null) {
                callback.onProcessingError("UPLOAD_FAIL")
            }
            // Clearing the flag is what stops the upload step; the error code itself is not kept.
            success = false
        }

        /**
         * Completion does nothing, since the bytes come from download's return value.
         */
        override fun onComplete(code: Int, data: ByteArray) {}
    }

    /**
     * Same behaviour as PhotoUploadCallback, used by uploadVideo.
     */
    class VideoUploadCallback(val callback: ImageLoaderCallback?, var success: Boolean, val ratio: Double) : DownloadListener {
        override fun onProgress(progress: Double) {
            callback?.setRatio(ratio * progress)
        }

        override fun onError(code: Int) {
            if (callback != null) {
                callback.onProcessingError("UPLOAD_FAIL")
            }
            success = false
        }

        override fun onComplete(code: Int, data: ByteArray) {}
    }
}

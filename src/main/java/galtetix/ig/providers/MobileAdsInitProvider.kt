/*
 * Starts the Google Mobile Ads SDK from a content provider's onCreate, which Android runs when it
 * creates the provider at process start, before any activity exists. The completion listener walks
 * the SDK's adapter status map and logs each adapter's description and latency. The provider
 * serves no data: queries and inserts return null, and updates and deletes report zero rows.
 */
package galtetix.ig.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.log.Logger
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class MobileAdsInitProvider : ContentProvider() {

    private val tag: String = "Ads"

    override fun onCreate(): Boolean {
        val initializationListener =
            OnInitializationCompleteListener { initializationStatus ->
                val adapterStatusMap = initializationStatus.adapterStatusMap
                // Each key is looked up again in the map, so value!! expects every key to have a
                // status. A null entry would throw inside the callback.
                for (key in adapterStatusMap.keys) {
                    val value = adapterStatusMap[key]
                    Logger.debug(
                        tag, String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            key,
                            value!!.description,
                            value.latency
                        )
                    )
                }
            }
        // Initializes the ads SDK; the listener is called once initialization completes.
        MobileAds.initialize(context, initializationListener)
        return false
    }


    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun getType(uri: Uri): String? = null
}

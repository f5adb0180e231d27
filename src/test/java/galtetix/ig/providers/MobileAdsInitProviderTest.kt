/*
 * Creates MobileAdsInitProvider as Android would at startup and drains the main looper so the
 * posted initialization callback runs. It then checks that exactly one "Ads" log line describes
 * the single adapter that MobileAds reports.
 */
package galtetix.ig.providers

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MobileAdsInitProviderTest {
    @Test
    fun manifestProviderInitialisesAdsAndLogsEachAdapter() {
        Robolectric.buildContentProvider(MobileAdsInitProvider::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        val lines = ShadowLog.getLogsForTag("Ads").map { it.msg }
        assertEquals(1, lines.size)
        // The latency is a measured time, so only the text before it is fixed.
        assertTrue(lines[0], lines[0].startsWith("Adapter name: com.google.android.gms.ads.MobileAds, Description: Stand-in adapter ready, Latency: "))
    }
}

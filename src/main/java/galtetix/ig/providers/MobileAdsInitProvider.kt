package galtetix.ig.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.RemoteException
import app.log.Logger
import l.b.b.b.a.w.c_2
import l.b.b.b.e.a.cm2
import l.b.b.b.e.a.em2
import l.b.b.b.e.a.fm2
import l.b.b.b.e.a.hm2
import l.b.b.b.e.a.ik
import l.b.b.b.e.a.k0
import l.b.b.b.e.a.oj2
import l.b.b.b.e.a.ra
import l.b.b.b.e.a.x
import l.b.b.b.e.a.ya
import l.b.b.b.e.a.zk2

/**
 * Only onCreate does work here. The query, insert, update, delete and getType methods are no-ops
 * that return null or 0.
 */
class MobileAdsInitProvider : ContentProvider() {

    private val tag: String = "Ads"

    override fun onCreate(): Boolean {
        val context = context
        // Logs one line per adapter in the status map. value!! throws if a key maps to null.
        val initializationListener =
            c_2 { initializationStatus ->
                val adapterStatusMap = initializationStatus.a()
                for (key in adapterStatusMap.keys) {
                    val value = adapterStatusMap[key]
                    Logger.debug(
                        tag, String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            key,
                            value!!.Y(),
                            value.Z()
                        )
                    )
                }
            }
        // Initializes the ads SDK; a listener registered while initialization is running is queued
        val settingManager = cm2.e()
        // Holding settingManager.b makes the d_4 check, the set and the queueing atomic, so only
        // one caller runs the setup and the others just queue.
        synchronized(settingManager.b) {
            if (settingManager.d_4) {
                cm2.e().a_4.add(initializationListener)
            } else if (settingManager.e_2) {
                initializationListener.a(settingManager.a())
            } else {
                // d_4 is set before setup starts, so calls arriving meanwhile take the queueing
                // branch.
                settingManager.d_4 = true
                cm2.e().a_4.add(initializationListener)
                if (context == null) {
                    throw IllegalArgumentException("Context cannot be null.")
                }
                try {
                    // ra.b is created once and reused afterwards.
                    if (ra.b == null) {
                        ra.b = ra()
                    }
                    ra.b.a(context, null)
                    settingManager.d(context)
                    settingManager.c.K0(settingManager.a(null))
                    settingManager.c.C4(ya())
                    settingManager.c.H0()
                    val service: zk2 = settingManager.c
                    val callback = fm2(settingManager, context)
                    service.m6(null, l.b.b.b.c.b(callback))
                    k0.a(context)
                    val flag: x<Boolean> = k0.R2
                    // The em2 post to ik.b happens only when the k0.R2 flag is off and
                    // settingManager.b() does not end with "0".
                    if (!oj2.j.f.a(flag) && !settingManager.b().endsWith("0")) {
                        l.b.b.b.b.k.e.Y2("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.")
                        settingManager.h = hm2(settingManager)
                        ik.b.post(em2(settingManager, initializationListener))
                    }
                } catch (e: RemoteException) {
                    // The exception is logged and swallowed, so onCreate still returns normally.
                    l.b.b.b.b.k.e.M2("MobileAdsSettingManager initialization failed", e)
                }
            }
        }
        // ContentProvider treats this value as whether the provider loaded successfully.
        return false
    }


    override fun query(uri: Uri, strArr: Array<String>?, str: String?, strArr2: Array<String>?, str2: String?): Cursor? = null

    override fun update(uri: Uri, contentValues: ContentValues?, str: String?, strArr: Array<String>?): Int = 0

    override fun delete(uri: Uri, str: String?, strArr: Array<String>?): Int = 0

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? = null

    override fun getType(uri: Uri): String? = null
}

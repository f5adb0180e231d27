/*
 * Handles the boot-completed broadcast by rebuilding the global Prefs singleton from private
 * storage. If boot start is enabled and a user is logged in, it starts FgService with an isStartUp
 * flag. Prefs.instance needs its SharedPreferences and editor set before the flag checks read
 * them. The service is then also bound through a connection that only logs events.
 */
package galtetix.ig.service

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import app.log.Logger
import app.log.Prefs

class BootUpReceiver:BroadcastReceiver(){

    private val tag = "BootUpReceiver"
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent!!.action
        if (action != null)
            if(context != null)
                if(action==Intent.ACTION_BOOT_COMPLETED) {
                    val prefs = Prefs()
                    Prefs.instance = prefs
                    prefs.sharedPreferences = context.getSharedPreferences("Galtetix-69", Context.MODE_PRIVATE)
                    Prefs.instance.editor = Prefs.instance.sharedPreferences.edit()
                    if (Prefs.instance.isBootStartEnabled()) {
                        if (Prefs.instance.isLoggedIn()) {
                            val startIntent = Intent(context, FgService::class.java)
                            startIntent.putExtra("isStartUp", true)
                            // From Android O, background starts need startForegroundService, while
                            // older releases use startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                context.applicationContext.startForegroundService(startIntent)
                            else
                                context.applicationContext.startService(startIntent)
                            // Binds through the application context because a receiver's own
                            // context refuses bindService; BIND_AUTO_CREATE creates the service if
                            // needed.
                            context.applicationContext.bindService(startIntent,serviceConnection,Context.BIND_AUTO_CREATE)
                        }
                    }
                }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Logger.debug(tag,"onServiceConnected: ")
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            Logger.debug(tag,"onServiceDisconnected: ")
        }
    }
}

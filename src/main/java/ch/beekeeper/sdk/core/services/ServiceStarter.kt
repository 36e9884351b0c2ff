/*
 * Starts one fixed service class with an explicit intent; open so a subclass can exist per
 * service.
 */
package ch.beekeeper.sdk.core.services

import android.app.Service
import android.content.Context
import android.content.Intent

open class ServiceStarter<T : Service>(private val context: Context, private val serviceClass: Class<T>) {

    fun startService() {
        context.startService(Intent(context, serviceClass))
    }
}

/*
 * Base for Realm-backed work queues run as started services. Each start command queues one run on
 * a single named thread, so runs never overlap. Each run opens the default Realm, builds a new
 * processor and calls stopSelf with that start's id. START_NOT_STICKY means the system does not
 * restart the service after killing it.
 */
package ch.beekeeper.sdk.ui.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import io.realm.Realm
import io.realm.RealmObject
import java.util.concurrent.Executors

/**
 * On each start, processes the next item on one background thread until none is left or an item
 * has to wait, then stops.
 */
abstract class BackgroundRealmService<T : RealmObject>(name: String) : Service() {

    private val executor = Executors.newSingleThreadExecutor { Thread(it, name) }

    interface BackgroundProcessor<T> {
        fun getNextItemToProcess(realm: Realm): T?

        fun process(realm: Realm, item: T): ProcessorResult
    }

    enum class ProcessorResult { SUCCESS, WAITING, FAILURE }

    abstract fun inject()

    abstract fun createProcessor(context: Context): BackgroundProcessor<T>

    override fun onCreate() {
        super.onCreate()
        inject()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        executor.execute {
            Realm.getDefaultInstance().use { realm ->
                val processor = createProcessor(this)
                // SUCCESS and FAILURE both go on to the next item, so a processor must keep a
                // handled or failed item from coming back out of getNextItemToProcess.
                do {
                    val item = processor.getNextItemToProcess(realm) ?: break
                } while (processor.process(realm, item) != ProcessorResult.WAITING)
            }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

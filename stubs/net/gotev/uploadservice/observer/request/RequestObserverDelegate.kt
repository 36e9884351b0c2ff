// Stand-in for the upload library's 4.x API: the callbacks of every upload, delivered on the main
// thread to the delegate that the app registers at start with GlobalRequestObserver (one app, and
// so one delegate, per process).
package net.gotev.uploadservice.observer.request

import android.app.Application
import android.content.Context
import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.network.ServerResponse

interface RequestObserverDelegate {
    fun onProgress(context: Context, uploadInfo: UploadInfo)
    fun onSuccess(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse)
    fun onError(context: Context, uploadInfo: UploadInfo, exception: Throwable)
    fun onCompleted(context: Context, uploadInfo: UploadInfo)
    fun onCompletedWhileNotObserving()
}

class GlobalRequestObserver(application: Application, delegate: RequestObserverDelegate) {
    init {
        GlobalRequestObserver.delegate = delegate
    }

    companion object {
        @Volatile
        internal var delegate: RequestObserverDelegate? = null
    }
}

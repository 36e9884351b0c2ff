/*
 * Publishes whether an inbox load is running. A Completable wrapped by loadingTransformer sets
 * true on subscribe and false when it completes, fails or is disposed. New subscribers receive the
 * latest value first.
 */
package ch.beekeeper.features.chat.workers.sync

import io.reactivex.CompletableTransformer
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Whether the inbox is loading.
 */
@Singleton
class LoadingInboxMonitor @Inject constructor() {

    private val loading = BehaviorSubject.createDefault(false)

    fun isLoading(): Observable<Boolean> = loading

    fun loadingTransformer() = CompletableTransformer { completable ->
        completable
            .doOnSubscribe { loading.onNext(true) }
            .doFinally { loading.onNext(false) }
    }
}

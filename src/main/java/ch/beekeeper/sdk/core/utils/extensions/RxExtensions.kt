package ch.beekeeper.sdk.core.utils.extensions

import ch.beekeeper.sdk.core.utils.destroyer.Destroyable
import ch.beekeeper.sdk.core.utils.destroyer.Destroyer
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Subscribes without an owner: the work runs to its end whatever happens to the caller.
 */
fun Completable.subscribeForever(onComplete: () -> Unit, onError: (Throwable) -> Unit): Disposable =
    subscribe(onComplete, onError)

/**
 * Runs the completable only when the single gives true.
 */
fun Single<Boolean>.onTrue(completable: () -> Completable): Completable =
    flatMapCompletable { if (it) completable() else Completable.complete() }

fun Disposable.ownedBy(destroyer: Destroyer): Destroyable = Destroyable { dispose() }.also(destroyer::own)

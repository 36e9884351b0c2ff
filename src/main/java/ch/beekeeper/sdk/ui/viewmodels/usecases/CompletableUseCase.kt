/*
 * A base use case: invoking it calls buildUseCase and returns that Completable.
 */
package ch.beekeeper.sdk.ui.viewmodels.usecases

import io.reactivex.Completable

abstract class CompletableUseCase {

    protected abstract fun buildUseCase(): Completable

    operator fun invoke(): Completable = buildUseCase()
}

/*
 * The latest view state lives in a BehaviorSubject, which replays it to each new subscriber.
 * Events go through a PublishSubject, which drops any event sent while nobody listens.
 */
package ch.beekeeper.sdk.ui.viewmodels

import android.app.Application
import ch.beekeeper.sdk.core.utils.destroyer.Destroyer
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * An activity's state: a view state that partial view states update through the reducer, and one
 * time events. Destroy it with its activity.
 */
abstract class BaseActivityViewModel<VS : Any, PVS : Any>(protected val application: Application) {

    fun interface ViewStateReducer<VS, PVS> {
        fun reduce(viewState: VS, partialViewState: PVS): VS
    }

    protected val destroyer = Destroyer()

    /**
     * Lazy, so initNewViewState runs on first use after the subclass constructor has finished, not
     * during the base constructor.
     */
    private val viewStates by lazy { BehaviorSubject.createDefault(initNewViewState()) }
    private val eventSubject = PublishSubject.create<Any>()

    val viewState: Observable<VS> get() = viewStates

    val events: Observable<Any> = eventSubject

    abstract fun getViewStateReducer(): ViewStateReducer<VS, PVS>

    abstract fun initNewViewState(): VS

    fun getCurrentViewState(): VS = viewStates.value!!

    /**
     * Synchronized so that reading, reducing and emitting happen as one step. Two concurrent
     * updates therefore never reduce the same old state.
     */
    @Synchronized
    protected fun updatePartialViewState(partialViewState: PVS) =
        viewStates.onNext(getViewStateReducer().reduce(getCurrentViewState(), partialViewState))

    protected fun emitEvent(event: Any) = eventSubject.onNext(event)

    fun destroy() = destroyer.destroy()
}

// Stand-in for the lifecycle library (android.arch.lifecycle), which no registry here serves:
// only the members that the support library's classes on the app's path call.
package android.arch.lifecycle

import android.app.Activity
import android.app.Fragment
import android.os.Bundle

interface LifecycleOwner {
    val lifecycle: Lifecycle
}

abstract class Lifecycle {
    abstract val currentState: State

    enum class Event { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY }

    enum class State {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

        fun isAtLeast(state: State): Boolean = this >= state
    }
}

/**
 * The owner is ignored and observers cannot be added, unlike the library's registry, which
 * notifies its observers on each change of state.
 */
class LifecycleRegistry(owner: LifecycleOwner) : Lifecycle() {
    override var currentState = State.INITIALIZED
        private set

    fun markState(state: State) {
        currentState = state
    }

    fun handleLifecycleEvent(event: Event) {
        currentState = when (event) {
            Event.ON_CREATE, Event.ON_STOP -> State.CREATED
            Event.ON_START, Event.ON_PAUSE -> State.STARTED
            Event.ON_RESUME -> State.RESUMED
            Event.ON_DESTROY -> State.DESTROYED
        }
    }
}

/** A platform fragment that reports its activity's lifecycle events to the activity's registry. */
class ReportFragment : Fragment() {
    private fun dispatch(event: Lifecycle.Event) {
        ((activity as? LifecycleOwner)?.lifecycle as? LifecycleRegistry)?.handleLifecycleEvent(event)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dispatch(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        dispatch(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        dispatch(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        dispatch(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        dispatch(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        dispatch(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "android.arch.lifecycle.ReportFragment"

        @JvmStatic
        fun injectIfNeededIn(activity: Activity) {
            val manager = activity.fragmentManager
            if (manager.findFragmentByTag(TAG) == null) {
                manager.beginTransaction().add(ReportFragment(), TAG).commit()
                manager.executePendingTransactions()
            }
        }
    }
}

/** Holds a value; MutableLiveData lets anyone set it. */
open class LiveData<T> {
    protected var held: T? = null
}

open class MutableLiveData<T> : LiveData<T>() {
    /**
     * Only stores the value; the library's setValue also requires the main thread and notifies
     * active observers, which this stub lacks.
     */
    open fun setValue(value: T?) {
        held = value
    }
}

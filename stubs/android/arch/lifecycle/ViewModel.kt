// Stand-in for the lifecycle library's view models (android.arch.lifecycle), which no registry here
// serves: only the members that the support library's classes on the app's path call.
package android.arch.lifecycle

interface ViewModelStoreOwner {
    val viewModelStore: ViewModelStore
}

abstract class ViewModel {
    /** Called once the store that holds this model is cleared. */
    open fun onCleared() {
    }
}

/** Keeps one model a class until it is cleared. */
class ViewModelStore {
    /**
     * Keyed by class here; the library's store keys models by string.
     */
    internal val models = HashMap<Class<*>, ViewModel>()

    fun clear() {
        for (model in models.values) model.onCleared()
        models.clear()
    }
}

class ViewModelProvider(private val store: ViewModelStore, private val factory: Factory) {
    interface Factory {
        fun <T : ViewModel> create(modelClass: Class<T>): T
    }

    /** Returns the store's model of this class, made by the factory and kept on first use. */
    fun <T : ViewModel> get(modelClass: Class<T>): T =
        modelClass.cast(store.models.getOrPut(modelClass) { factory.create(modelClass) })
}

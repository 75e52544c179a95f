/*
 * Provides view lookups by id for activities, fragments, plain views and any Factory, mostly
 * deferred until first read. Activity, view and factory bindings return a Kotlin Lazy that calls
 * findViewById once and then keeps that result, so the layout must be in place before the first
 * read. Fragment bindings return SupportViewFinder instead, which can look the child up again when
 * the fragment's root view is replaced. The extension functions only forward to the object-level
 * overloads, and the two group binders give the same lookups from a single held source.
 */
package jp.pelvira.cheerz.lib

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

object Views {

    interface Factory {
        fun <V : View> findViewById(id: Int): V
    }

    fun <V : View> bind(activity: Activity, id: Int): Lazy<V> {
        return lazy {
            activity.findViewById<V>(id)
        }
    }

    fun <V : View> bind(fragment: Fragment, id: Int): SupportViewFinder<V> {
        return SupportViewFinder(fragment, id)
    }

    fun <V : View> bind(view: View, id: Int): Lazy<V> {
        return lazy {
            view.findViewById<V>(id)
        }
    }

    fun <V : View> bind(factory: Factory, id: Int) : Lazy<V> {
        return lazy {
            factory.findViewById<V>(id)
        }
    }

    /**
     * Looks the view up immediately on every call, with no caching.
     */
    fun <V : View> bindNow(view: View, id: Int): V {
        return view.findViewById(id)
    }

    // The same lookups written from inside an activity, fragment, view or factory.
    @JvmName("bindIn") fun <V : View> Activity.bind(id: Int): Lazy<V> = bind(this, id)

    @JvmName("bindIn") fun <V : View> Fragment.bind(id: Int): SupportViewFinder<V> = bind(this, id)

    @JvmName("bindIn") fun <V : View> View.bind(id: Int): Lazy<V> = bind(this, id)

    @JvmName("bindIn") fun <V : View> Factory.bind(id: Int): Lazy<V> = bind(this, id)

    @JvmName("bindNowIn") fun <V : View> View.bindNow(id: Int): V = bindNow(this, id)

    /**
     * The private constructor plus the three public ones leave exactly one source non-null, which
     * is why the factory branch below can use !!.
     */
    open class GroupBinder1 private constructor(private val activity: Activity?, private val parent: View?, private val factory: Factory?) {

        constructor(activity: Activity): this(activity, null, null)
        constructor(view: View): this(null, view, null)
        constructor(factory: Factory): this(null, null, factory)
        // The source is chosen in the order activity, parent, factory. Because the lookup runs
        // inside lazy, proc runs once, on the first read only.
        fun <V : View> bind(id: Int, proc: ((V) -> Unit)? = null): Lazy<V?> {
            return when {
                activity != null -> lazy {
                    activity.findViewById<V>(id).apply { proc?.invoke(this) }
                }
                parent != null -> lazy {
                    parent.findViewById<V>(id).apply { proc?.invoke(this) }
                }
                else -> lazy {
                    factory!!.findViewById<V>(id).apply { proc?.invoke(this) }
                }
            }
        }
    }

    open class GroupBinder2(private val fragment: Fragment) {
        fun <V: View> bind(id: Int) : ReadOnlyProperty<Any, V> {
            return bind(fragment, id)
        }

        private fun <V : View> bind(fragment: Fragment, id: Int): SupportViewFinder<V> {
            return SupportViewFinder(fragment, id)
        }
    }

    /**
     * Caches the found child together with the fragment root it came from, so it can be used as a
     * by-delegate across view recreation.
     */
    class SupportViewFinder<V : View>(val fragment: Fragment, val id: Int) : ReadOnlyProperty<Any, V> {
        private var root: View? = null
        var view: View? = null

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any, property: KProperty<*>): V {
            // The fragment's view was recreated, so the cached child is stale
            if (root != fragment.view && fragment.view != null) {
                view = null
            }
            // If nothing is cached and the fragment has no view yet, root!! throws. After the view
            // is destroyed, fragment.view is null, so an already cached child is still returned.
            if (view == null) {
                root = fragment.view
                view = root!!.findViewById<V>(id)
            }
            return (view as V)
        }
    }
}

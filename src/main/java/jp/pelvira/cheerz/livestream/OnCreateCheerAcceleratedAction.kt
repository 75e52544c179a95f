/*
 * Calls the activity's cheerAccelerated when invoked, taking no arguments and returning nothing.
 */
package jp.pelvira.cheerz.livestream

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class OnCreateCheerAcceleratedAction(val action: OnCreateAction) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        action.activity.cheerAccelerated()
    }
}

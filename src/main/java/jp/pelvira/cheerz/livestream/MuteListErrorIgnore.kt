/*
 * Error handler for mute list loading that does nothing with the error.
 */
package jp.pelvira.cheerz.livestream

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object MuteListErrorIgnore : Lambda<Unit>(1), Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
    }
}

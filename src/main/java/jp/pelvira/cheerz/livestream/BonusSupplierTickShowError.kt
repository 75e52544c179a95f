/*
 * Error handler for a bonus supplier tick: it shows the error message as a short toast, or an
 * empty one if the message is null, and resets startAt.
 */
package jp.pelvira.cheerz.livestream

import android.widget.Toast
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class BonusSupplierTickShowError(val supplier: LiveStreamingActivity.BonusSupplier) : Lambda<Unit>(1), Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        if (e != null) {
            Toast.makeText(supplier.context, e.message ?: "", Toast.LENGTH_SHORT).show()
        }
        // This runs even when no error object is given.
        supplier.startAt = 1L
    }
}

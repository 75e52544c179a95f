/*
 * Clears the bonus supplier's busy flag at the end of its tick.
 */
package jp.pelvira.cheerz.livestream

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class BonusSupplierTickClearBusy(val supplier: LiveStreamingActivity.BonusSupplier) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        supplier.busy = false
    }
}

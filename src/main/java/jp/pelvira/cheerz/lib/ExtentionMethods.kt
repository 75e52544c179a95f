/*
 * Runs a block when the Boolean matches, then returns the Boolean so calls chain.
 */
package jp.pelvira.cheerz.lib

fun Boolean.ifTrue(proc: ()->Unit): Boolean {
    if (this) {
        proc()
    }
    return this
}

fun Boolean.ifFalse(proc: ()->Unit): Boolean {
    if (!this) {
        proc()
    }
    return this
}

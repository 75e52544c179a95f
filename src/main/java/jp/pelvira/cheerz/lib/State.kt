/*
 * Evaluates a condition once at construction and runs chained callbacks by its result; a null
 * result falls back to def, which is false by default.
 */
package jp.pelvira.cheerz.lib

class State(def: Boolean, condition: () -> Boolean?) {
  constructor(condition: () -> Boolean?): this (false, condition)
  private val state = condition() ?: def

  fun then(run: () -> Unit): State {
    // then behaves exactly like ifTrue.
    if (state) run()
    return this
  }

  fun ifTrue(run: () -> Unit): State {
    if (state) run()
    return this
  }

  fun ifFalse(run: () -> Unit): State {
    if (!state) run()
    return this
  }
}

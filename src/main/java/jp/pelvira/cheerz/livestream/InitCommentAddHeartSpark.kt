/*
 * Spark callback for a comment heart: it passes x, y, dx and dy unchanged to the heart raising
 * view.
 */
package jp.pelvira.cheerz.livestream

import kotlin.jvm.internal.Lambda

internal class InitCommentAddHeartSpark(val adder: InitCommentAddHeart) : Lambda<Unit>(4), Function4<Int, Int, Int, Int, Unit> {
    override fun invoke(x: Int, y: Int, dx: Int, dy: Int) = adder.activity.heartRaisingView.addSpark(x, y, dx, dy)
}

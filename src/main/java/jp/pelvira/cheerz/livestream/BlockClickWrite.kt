/*
 * Database write step for BlockClick: it saves the comment list's blocked ids into the database it
 * is given.
 */
package jp.pelvira.cheerz.livestream

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Lambda

internal class BlockClickWrite(val click: BlockClick) : Lambda<Unit>(1), Function1<SQLiteDatabase, Unit> {
    override fun invoke(db: SQLiteDatabase) {
        click.activity.commentList.saveBlockedIds(db)
    }
}

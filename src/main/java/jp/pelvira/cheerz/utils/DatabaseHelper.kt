/*
 * Owns the SQLite cache holding item, pickup and blocked-commenter tables. It is used as a
 * process-wide singleton: initInstance must run before sharedInstance, whose !! throws otherwise,
 * and setMock swaps in a replacement helper. onCreate builds the current version-5 schema, and
 * onUpgrade brings older files up to the same shape.
 */
package jp.pelvira.cheerz.utils

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

open class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
  companion object {
    private val DB_VERSION = 5
    private val DB_NAME = "cheerz.db"
    private var helper : DatabaseHelper? = null

    fun initInstance(context: Context) {
      val h = DatabaseHelper(context.applicationContext)
      // Opening and closing the database here makes onCreate or onUpgrade run during
      // initialisation instead of on first use.
      h.writableDatabase.close()
      helper = h
    }

    fun sharedInstance(): DatabaseHelper {
      return helper!!
    }

    fun setMock(mock: DatabaseHelper) {
      helper = mock
    }
  }

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("""
                create table ITEM_CACHES (
                    ITEM_ID            integer primary key,
                    POSTER_ID          integer not null,
                    POSTER_NAME        text not null,
                    CONTENT_CATEGORY   integer not null,
                    IMAGE_URL          text,
                    THUMBNAIL_URL      text,
                    IMAGE_WIDTH        integer not null,
                    IMAGE_HEIGHT       integer not null,
                    COMMENT            text,
                    POINT              integer not null,
                    STATUS             integer not null,
                    CHEER_COUNT        integer not null,
                    MY_CHEER_COUNT     integer not null,
                    SHARE_URL          text,
                    ITEM_LABEL_ID      integer,
                    ITEM_LABEL_NAME    text,
                    POSTED_AT          integer not null,
                    UPDATED_AT         integer not null
                );
                """)

    db.execSQL("""
                create table PICKUP_CACHES (
                    SORT_KEY integer primary key,
                    PICKUP_TYPE integer not null,
                    IMAGE_URL text,
                    WIDTH integer not null,
                    HEIGHT integer not null,
                    LINK_URL text,
                    TARGET_ID integer not null,
                    START_AT integer not null,
                    END_AT integer not null
                );
                """)

    db.execSQL("""
                create table COMMENT_BLOCKED_IDS (
                    USER_ID integer primary key
                );
        """)
  }

  /**
   * The steps add up: a file at version 2 runs the steps for 3, 4 and 5 in that order. Each step
   * swallows its own exception, so a table or column that already exists does not stop the later
   * steps.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion < 2) {
      try {
        db.execSQL("""
                create table PICKUP_CACHES (
                    SORT_KEY integer primary key,
                    PICKUP_TYPE integer not null,
                    IMAGE_URL text,
                    WIDTH integer not null,
                    HEIGHT integer not null,
                    LINK_URL text,
                    TARGET_ID integer not null,
                    START_AT integer not null,
                    END_AT integer not null
                );
                """)
      } catch (e: Exception) {
      }
    }

    if (oldVersion < 3) {
      try {
        db.execSQL("alter table ITEM_CACHES add column ITEM_LABEL_ID integer;")
        db.execSQL("alter table ITEM_CACHES add column ITEM_LABEL_NAME text;")
      } catch (e: Exception) {
      }
    }

    if (oldVersion < 4) {
      try {
        // Adding a not null column to existing rows needs a default, so old cached items get
        // category 1.
        db.execSQL("alter table ITEM_CACHES add column CONTENT_CATEGORY integer not null default 1;")
      } catch (e: Exception) {
      }
    }

    if (oldVersion < 5) {
      try {
        db.execSQL("""
                create table COMMENT_BLOCKED_IDS (
                    USER_ID integer primary key
                );
        """)
      } catch (e: Exception) {
      }
    }
  }

  /**
   * Reads and writes are serialised on this helper. use closes the database after the lambda, so
   * each call opens it again.
   */
  @Synchronized
  fun executeRead(reader: (SQLiteDatabase) -> Unit) {
    readableDatabase?.use(reader)
  }

  @Synchronized
  open fun executeWrite(writer: (SQLiteDatabase) -> Unit) {
    writableDatabase?.use(writer)
  }
}

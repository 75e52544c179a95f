/*
 * Holds the SQL that creates and extends an SQLite table caching feed items: one row per item with
 * its poster, image, comment, cheer counts, label and timestamps. Table and column names stay
 * private, so callers only see the finished create and alter statements and run them when opening
 * the database.
 */
package jp.pelvira.cheerz.utils

internal class FeedCache {
    companion object {
        private const val ITEM_CACHES = "ITEM_CACHES"
        private const val ITEM_ID = "ITEM_ID"
        private const val POSTER_ID = "POSTER_ID"
        private const val POSTER_NAME = "POSTER_NAME"
        private const val CONTENT_CATEGORY = "CONTENT_CATEGORY"
        private const val IMAGE_URL = "IMAGE_URL"
        private const val THUMBNAIL_URL = "THUMBNAIL_URL"
        private const val IMAGE_WIDTH = "IMAGE_WIDTH"
        private const val IMAGE_HEIGHT = "IMAGE_HEIGHT"
        private const val COMMENT = "COMMENT"
        private const val POINT = "POINT"
        private const val STATUS = "STATUS"
        private const val CHEER_COUNT = "CHEER_COUNT"
        private const val MY_CHEER_COUNT = "MY_CHEER_COUNT"
        private const val SHARE_URL = "SHARE_URL"
        private const val ITEM_LABEL_ID = "ITEM_LABEL_ID"
        private const val ITEM_LABEL_NAME = "ITEM_LABEL_NAME"
        private const val POSTED_AT = "POSTED_AT"
        private const val UPDATED_AT = "UPDATED_AT"

        /**
         * ITEM_ID is an integer primary key, so SQLite uses it as the rowid and rejects a second
         * row with the same id unless the insert replaces it. Apart from the poster name, text
         * columns may be null, and of the integer columns only the label id may be.
         */
        const val CREATE_ITEM_CACHES = """
                create table $ITEM_CACHES (
                    $ITEM_ID            integer primary key,
                    $POSTER_ID          integer not null,
                    $POSTER_NAME        text not null,
                    $CONTENT_CATEGORY   integer not null,
                    $IMAGE_URL          text,
                    $THUMBNAIL_URL      text,
                    $IMAGE_WIDTH        integer not null,
                    $IMAGE_HEIGHT       integer not null,
                    $COMMENT            text,
                    $POINT              integer not null,
                    $STATUS             integer not null,
                    $CHEER_COUNT        integer not null,
                    $MY_CHEER_COUNT     integer not null,
                    $SHARE_URL          text,
                    $ITEM_LABEL_ID      integer,
                    $ITEM_LABEL_NAME    text,
                    $POSTED_AT          integer not null,
                    $UPDATED_AT         integer not null
                );
                """

        /**
         * These statements are for a table that lacks the column; running one where the column
         * already exists fails, so each must run only once on a given database.
         */
        const val ADD_ITEM_LABEL_ID = "alter table $ITEM_CACHES add column $ITEM_LABEL_ID integer;"
        const val ADD_ITEM_LABEL_NAME = "alter table $ITEM_CACHES add column $ITEM_LABEL_NAME text;"
        /**
         * SQLite only accepts a NOT NULL column in ALTER TABLE ADD COLUMN when it has a non-null
         * default, so existing rows get category 1.
         */
        const val ADD_CONTENT_CATEGORY = "alter table $ITEM_CACHES add column $CONTENT_CATEGORY integer not null default 1;"
    }
}

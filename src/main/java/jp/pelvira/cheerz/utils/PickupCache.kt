/*
 * Holds the SQL that creates an SQLite table for cached pickup entries; only the create statement
 * is visible outside, and the table and column names stay private.
 */
package jp.pelvira.cheerz.utils

class PickupCache {
    companion object {
        private const val PICKUP_CACHES = "PICKUP_CACHES"
        private const val SORT_KEY = "SORT_KEY"
        private const val PICKUP_TYPE = "PICKUP_TYPE"
        private const val IMAGE_URL = "IMAGE_URL"
        private const val WIDTH = "WIDTH"
        private const val HEIGHT = "HEIGHT"
        private const val LINK_URL = "LINK_URL"
        private const val TARGET_ID = "TARGET_ID"
        private const val START_AT = "START_AT"
        private const val END_AT = "END_AT"

        /**
         * SORT_KEY is the integer primary key, so each sort key holds at most one row; apart from
         * the image and link URLs, every column is required.
         */
        const val CREATE_PICKUP_CACHES = """
                create table $PICKUP_CACHES (
                    $SORT_KEY integer primary key,
                    $PICKUP_TYPE integer not null,
                    $IMAGE_URL text,
                    $WIDTH integer not null,
                    $HEIGHT integer not null,
                    $LINK_URL text,
                    $TARGET_ID integer not null,
                    $START_AT integer not null,
                    $END_AT integer not null
                );
                """
    }
}

/*
 * Parses a fixed feed reply and checks which entries become items or ads and how their fields are
 * converted.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Item
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemsFeedParserTest {
    /**
     * The list holds a full item, an ad with an id, a bare item with only an id and an ad without
     * one. The full item has three storages, the third without a file_type.
     */
    private val reply = """{"error_code":0,"message":[],"Result":{"list":[
        {"type":1,"item":{"item_id":7,"image_url":"https://h/c.png","s_image_url":"https://h/s.png","width":100,
          "height":50,"comment":"hello","status":9,"cheer_count":3,"my_cheer_count":1,"posted_time":1700000000,
          "storages":[{"storage_id":1,"file_type":1,"image_url":"https://h/1.png","sort":1},
                      {"storage_id":2,"file_type":2,"hls_url":"https://h/v.m3u8","duration":30,"sort":2},
                      {"storage_id":3,"image_url":"https://h/untyped.png"}],
          "stream":{"start_time":1700000000,"end_time":1700003600,"duration":3600,"viewer_count":5}},
         "poster":{"poster_id":3,"name":"Aki","favorite":1,"group":[{"group_id":9,"name":"Unit"}]}},
        {"type":2,"ad":{"id":4,"ad_type":2,"display_name":"Ad","url":"https://h/ad"}},
        {"type":1,"item":{"item_id":8}},
        {"type":2,"ad":{"display_name":"no id"}}]}}"""

    @Test
    fun feedReplyBecomesItemsWithPosterContentsAndStream() {
        val items = ItemsFeedParser(reply)

        // Item 8 has no fields beyond its id and does not appear, so item 7 is the only non-ad.
        assertEquals(listOf(7L), items.filter { it.ad == null }.map { it.itemId })
        val item = items.first { it.itemId == 7L }
        assertEquals("Aki", item.poster.name)
        assertTrue(item.poster.isFavorite)
        assertEquals(listOf(9L), item.poster.groups.map { it.groupId })
        // posted_time is in seconds and postedAt in milliseconds: 1_700_000_000 × 1000.
        assertEquals(1_700_000_000_000L, item.postedAt)
        // Storages map file_type 1 to Image and 2 to Video; the storage with no file_type yields
        // no content.
        assertEquals(listOf(Item.Type.Image, Item.Type.Video), item.contents.map { it.type })
        // The stream's duration of 3600 seconds becomes 3_600_000 milliseconds.
        assertEquals(3_600_000L, item.streaming?.duration)
        assertEquals(Item.Status.LiveStreaming, item.status)
        // single holds only because the ad without an id does not appear.
        assertEquals(4L, items.single { it.ad != null }.ad?.adId)
        assertNull(items.firstOrNull { it.itemId == 8L })
    }
}

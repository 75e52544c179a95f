/*
 * Builds the live screen's background tasks for loading a poster's mute list, each bound to the
 * one activity it was created with.
 */
package jp.pelvira.cheerz.livestream

import android.app.Activity

import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.MuteUser

/**
 * The live screen's calls for the users that the poster muted.
 */
class IO private constructor(private val activity: Activity) {

    companion object {
        /**
         * Each call returns a new IO; nothing is shared between instances.
         */
        fun instance(activity: Activity) = IO(activity)
    }

    fun mute() = Mute()

    inner class Mute {
        /**
         * Without a token the request is not sent; the task fails silently.
         */
        fun load(userId: Long, posterId: Long, token: String?) = ApiTask2(activity, ApiTask.Failed.None) {
            // The result is wrapped in MuteList, so callers receive only the user ids.
            MuteList(Backend.sharedInstance(it).posterUserMuteList(userId, token!!, posterId))
        }
    }

    class MuteList(list: List<MuteUser>) {
        /**
         * Keeps only the user ids, in the order the backend returned them.
         */
        val users = list.map { it.userId }
    }
}

/*
 * Success callback for ItemsLoadedHandler's profile load, which passes the user to the activity's
 * rest-count reset.
 */
package jp.pelvira.cheerz.livestream

import jp.pelvira.cheerz.models.User

internal class ItemsRestCountResetter(private val handler: ItemsLoadedHandler) : Function1<User, Unit> {
  override fun invoke(user: User) {
    handler.activity.resetRestCount(user)
  }
}

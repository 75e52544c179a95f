/*
 * Success callback for CheerMeterHandler's profile fetch, which passes the fetched user to the
 * activity's rest-count reset.
 */
package jp.pelvira.cheerz.livestream

import jp.pelvira.cheerz.models.User

internal class CheerMeterRestCountResetter(private val handler: CheerMeterHandler) : Function1<User, Unit> {
  override fun invoke(user: User) {
    handler.activity.resetRestCount(user)
  }
}

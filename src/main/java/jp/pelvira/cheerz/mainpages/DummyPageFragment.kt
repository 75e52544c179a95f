/*
 * Home page that renders HomeInfo loaded from the default shared preferences.
 */
package jp.pelvira.cheerz.mainpages

import android.preference.PreferenceManager

import jp.pelvira.cheerz.models.HomeInfo

class DummyPageFragment : HomePageFragment() {
    override fun reload() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        render(HomeInfo.loadFrom(preferences))
    }
}

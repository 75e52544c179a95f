/*
 * Base fragment that replaces the contents of fragment_container with itself, with slide and fade
 * animations, and adds the change to the back stack so back reverses it. A null fragment manager
 * makes it do nothing.
 */
package jp.pelvira.cheerz

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

open class SlideFragment : Fragment() {
    open fun replaceToMe(fragmentManager: FragmentManager?) = replaceToMe(fragmentManager, null)

    private fun replaceToMe(fragmentManager: FragmentManager?, tag: String?) {
        fragmentManager?.let {
            try {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in, R.anim.fade_out,
                                R.anim.fade_in, R.anim.slide_out)
                        .replace(R.id.fragment_container, this)
                        .addToBackStack(tag)
                        .commit()
            } catch (ignored: IllegalStateException) {
            }
        }

    }

}

package jp.pelvira.cheerz.livestream

/**
 * Holds the screen for the actions that onCreate hands out.
 */
internal class OnCreateAction(val activity: LiveStreamingActivity)

/*
 * Factory lambda that builds a new Poster.Cache on each call.
 */
package jp.pelvira.cheerz.lib.models

@JvmField
internal val PosterCacheFactory: () -> Poster.Cache = {
    Poster.Cache()
}

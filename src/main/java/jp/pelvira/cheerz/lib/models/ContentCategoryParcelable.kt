/*
 * Lets a ContentCategory travel through an Android Parcel by reading and writing its fields
 * reflectively with Parceler's InjectionUtil. writeToParcel and CREATOR each start a fresh
 * IdentityCollection. The static write and read instead take one from the caller, so an instance
 * met twice in the same stream is written once and then referred to by key. read must consume
 * values in exactly the order write emits them: isPostableMovies, name, startTime, id, endTime,
 * isSearchable, isAtSummary, isShowDailyMonthly, hashtag.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * getParcel hands back the wrapped instance itself.
 */
class `ContentCategory$$Parcelable`(private val contentCategory: ContentCategory) : Parcelable, ParcelWrapper<ContentCategory> {
    override fun getParcel(): ContentCategory {
        return contentCategory
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        `ContentCategory$$Parcelable`.write(contentCategory, out, flags, IdentityCollection())
    }

    companion object {
        @JvmStatic
        fun write(item: ContentCategory, out: Parcel, flags: Int, collection: IdentityCollection) {
            // A key other than -1 means this instance was already written to this stream, so only
            // the key goes out and the fields are skipped. Writing the same category twice emits
            // the key and nine fields, then just the key.
            val identity = collection.getKey(item)
            if (identity != -1) {
                out.writeInt(identity)
            } else {
                // put registers the item and returns its new key, which is written first so read
                // can tell a new instance from a back reference.
                out.writeInt(collection.put(item))
                // Booleans go out as 1 or 0, and the reader turns only 1 into true.
                out.writeInt(if (InjectionUtil.getField(Boolean::class.java, ContentCategory::class.java, item, "isPostableMovies") as Boolean) 1 else 0)
                out.writeString(InjectionUtil.getField(String::class.java, ContentCategory::class.java, item, "name"))
                out.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, ContentCategory::class.java, item, "startTime") as Long)
                out.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, ContentCategory::class.java, item, "id") as Long)
                out.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, ContentCategory::class.java, item, "endTime") as Long)
                out.writeInt(if (InjectionUtil.getField(Boolean::class.java, ContentCategory::class.java, item, "isSearchable") as Boolean) 1 else 0)
                out.writeInt(if (InjectionUtil.getField(Boolean::class.java, ContentCategory::class.java, item, "isAtSummary") as Boolean) 1 else 0)
                out.writeInt(if (InjectionUtil.getField(Boolean::class.java, ContentCategory::class.java, item, "isShowDailyMonthly") as Boolean) 1 else 0)
                out.writeString(InjectionUtil.getField(String::class.java, ContentCategory::class.java, item, "hashtag"))
            }
        }

        @JvmStatic
        fun read(`in`: Parcel, collection: IdentityCollection): ContentCategory {
            val identity = `in`.readInt()
            if (collection.containsKey(identity)) {
                // A reserved key names an instance whose fields are still being read, so returning
                // it would hand back a half-built object.
                if (collection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return collection.get(identity) as ContentCategory
                }
            } else {
                // The slot is reserved before any field is read, so a reference back to this
                // object during reading is caught as a loop.
                val reservation = collection.reserve()
                // Reflectively calls the private no-argument constructor. Its zero and empty
                // values are overwritten by the fields below.
                val category: ContentCategory = InjectionUtil.callConstructor(ContentCategory::class.java, arrayOf<Class<*>>(), arrayOf<Any>())
                collection.put(reservation, category)
                val postableMoviesFlag = `in`.readInt()
                val isPostableMovies: Boolean
                // Any value other than 1 reads as false.
                if (postableMoviesFlag == 1) {
                    isPostableMovies = true
                } else {
                    isPostableMovies = false
                }

                InjectionUtil.setField(ContentCategory::class.java, category, "isPostableMovies", isPostableMovies)
                val name = `in`.readString()
                InjectionUtil.setField(ContentCategory::class.java, category, "name", name)
                val startTime = `in`.readLong()
                InjectionUtil.setField(ContentCategory::class.java, category, "startTime", startTime)
                val id = `in`.readLong()
                InjectionUtil.setField(ContentCategory::class.java, category, "id", id)
                val endTime = `in`.readLong()
                InjectionUtil.setField(ContentCategory::class.java, category, "endTime", endTime)
                val searchableFlag = `in`.readInt()
                val isSearchable: Boolean
                if (searchableFlag == 1) {
                    isSearchable = true
                } else {
                    isSearchable = false
                }

                InjectionUtil.setField(ContentCategory::class.java, category, "isSearchable", isSearchable)
                val atSummaryFlag = `in`.readInt()
                val isAtSummary: Boolean
                if (atSummaryFlag == 1) {
                    isAtSummary = true
                } else {
                    isAtSummary = false
                }

                InjectionUtil.setField(ContentCategory::class.java, category, "isAtSummary", isAtSummary)
                val showDailyMonthlyFlag = `in`.readInt()
                val isShowDailyMonthly: Boolean
                if (showDailyMonthlyFlag == 1) {
                    isShowDailyMonthly = true
                } else {
                    isShowDailyMonthly = false
                }

                InjectionUtil.setField(ContentCategory::class.java, category, "isShowDailyMonthly", isShowDailyMonthly)
                val hashtag = `in`.readString()
                InjectionUtil.setField(ContentCategory::class.java, category, "hashtag", hashtag)
                // Files the finished object under the key read from the stream, so a later
                // occurrence of that key returns this same instance.
                collection.put(identity, category)
                return category
            }
        }

        /**
         * Each createFromParcel call starts its own IdentityCollection, so back references never
         * cross between separate parcels.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<`ContentCategory$$Parcelable`> = object : Parcelable.Creator<`ContentCategory$$Parcelable`> {
            override fun createFromParcel(`in`: Parcel): `ContentCategory$$Parcelable` {
                return `ContentCategory$$Parcelable`(`ContentCategory$$Parcelable`.read(`in`, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`ContentCategory$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }
    }
}

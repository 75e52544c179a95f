/*
 * Turns a Poster and the objects it holds into a flat series of values in an Android Parcel, and
 * builds the Poster again from one. The class instance wraps one Poster for the Parcelable
 * contract. The companion's write and read do the work and pass each nested object to the matching
 * wrapper's write or read, always with the same IdentityCollection. That shared collection gives
 * each object in the graph an integer key, so an object met a second time goes out as its key
 * alone and comes back as the same instance. Read must take values in exactly the order and types
 * that write puts them down.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException
import java.util.ArrayList

/**
 * Wraps a [Poster] as a [Parcelable], writing and reading its fields through a [Parcel].
 */
class `Poster$$Parcelable`(private val poster: Poster?) : Parcelable, ParcelWrapper<Poster> {
    /**
     * Returns the poster passed to the constructor, which may be null.
     */
    override fun getParcel(): Poster? {
        return poster
    }

    /**
     * Zero means the flattened data holds no file descriptors that need special handling.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * A new IdentityCollection is made for each call, so shared-instance keys only cover one
     * top-level write. The read in CREATOR likewise starts with an empty collection.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(poster, dest, flags, IdentityCollection())
    }

    companion object {
        @JvmStatic
        fun write(poster: Poster?, dest: Parcel, flags: Int, collection: IdentityCollection) {
            // An instance already written is stored as a reference to its key
            val key = collection.getKey(poster)
            // getKey gives -1 when this poster has not been written yet in this pass. Any other
            // value means only the key is put down and no fields follow, for example when the same
            // Poster is reached again through a nested object.
            if (key != -1) {
                dest.writeInt(key)
                return
            }
            // On first sight, put registers the poster and returns its new key. That key leads the
            // field data so read can register the rebuilt instance under the same number.
            dest.writeInt(collection.put(poster))
            // From here on each field is written in a fixed order and type: int, String, long,
            // nested object or list. read takes them in the same sequence, so adding, removing or
            // reordering a field here needs the same change in read, or every later value is
            // misread.
            dest.writeInt(InjectionUtil.getField<Int>(Integer.TYPE, Poster::class.java, poster, "posterRanking") as Int)
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "agoraAppIdForPreview"))
            // A nested object goes through its own wrapper with the same collection, so its key
            // comes from the same numbering as the poster's, and a repeat of it anywhere in the
            // graph shrinks to a key.
            `Poster$Counts$$Parcelable`.write(InjectionUtil.getField<Poster.Counts>(Poster.Counts::class.java, Poster::class.java, poster, "counts"), dest, flags, collection)
            // A boolean is stored as an int, 1 for true and 0 for false. read turns only the value
            // 1 back into true.
            dest.writeInt((if (InjectionUtil.getField<Boolean>(java.lang.Boolean.TYPE, Poster::class.java, poster, "isBirthdayToday") as Boolean) 1 else 0))
            dest.writeLong(InjectionUtil.getField<Long>(java.lang.Long.TYPE, Poster::class.java, poster, "defaultContentCategory") as Long)
            dest.writeInt((if (InjectionUtil.getField<Boolean>(java.lang.Boolean.TYPE, Poster::class.java, poster, "hasNewses") as Boolean) 1 else 0))
            // Lists carry a length prefix: -1 for a null list, otherwise the size followed by each
            // element through its wrapper. An empty list writes 0 and comes back as an empty list,
            // not null, so null and empty stay distinct.
            val links: List<Poster.Link>? = InjectionUtil.getField(InjectionUtil.GenericType<List<Poster.Link>>(), Poster::class.java, poster, "links")
            if (links == null) {
                dest.writeInt(-1)
            } else {
                dest.writeInt(links.size)
                val linksLength = links.size
                for (index in 0 until linksLength) {
                    val link = links[index]
                    // If an element was already written earlier in this parcel, here or anywhere
                    // else in the graph, the element wrapper reduces it to its key.
                    `Poster$Link$$Parcelable`.write(link, dest, flags, collection)
                }
            }
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "nameJa"))
            dest.writeInt(InjectionUtil.getField<Int>(Integer.TYPE, Poster::class.java, poster, "imageWidth") as Int)
            dest.writeInt(InjectionUtil.getField<Int>(Integer.TYPE, Poster::class.java, poster, "dailyRanking") as Int)
            // The enum is stored by its constant name, or as a null string when the field is
            // unset. read looks the name up again, so the names of Poster.Ribbon constants form
            // part of the stored format.
            val ribbon = InjectionUtil.getField<Poster.Ribbon>(Poster.Ribbon::class.java, Poster::class.java, poster, "ribbon")
            dest.writeString(ribbon?.name)
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "nameEn"))
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "additionalProfile"))
            // Same null and length encoding as links, with each label written through
            // PosterLabel's wrapper.
            val labels: List<PosterLabel>? = InjectionUtil.getField(InjectionUtil.GenericType<List<PosterLabel>>(), Poster::class.java, poster, "labels")
            if (labels == null) {
                dest.writeInt(-1)
            } else {
                dest.writeInt(labels.size)
                val labelsLength = labels.size
                for (index in 0 until labelsLength) {
                    val posterLabel = labels[index]
                    `PosterLabel$$Parcelable`.write(posterLabel, dest, flags, collection)
                }
            }
            val youTubes: List<Poster.YouTube>? = InjectionUtil.getField(InjectionUtil.GenericType<List<Poster.YouTube>>(), Poster::class.java, poster, "youTubes")
            if (youTubes == null) {
                dest.writeInt(-1)
            } else {
                dest.writeInt(youTubes.size)
                val youTubesLength = youTubes.size
                for (index in 0 until youTubesLength) {
                    val youTube = youTubes[index]
                    `Poster$YouTube$$Parcelable`.write(youTube, dest, flags, collection)
                }
            }
            dest.writeInt(InjectionUtil.getField<Int>(Integer.TYPE, Poster::class.java, poster, "monthlyRanking") as Int)
            // A single nested object rather than a list, so no count is written; its wrapper
            // writes its own key first.
            `Poster$WebUrls$$Parcelable`.write(InjectionUtil.getField<Poster.WebUrls>(Poster.WebUrls::class.java, Poster::class.java, poster, "webUrls"), dest, flags, collection)
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "contents"))
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "name"))
            dest.writeInt((if (InjectionUtil.getField<Boolean>(java.lang.Boolean.TYPE, Poster::class.java, poster, "isPermittedStreaming") as Boolean) 1 else 0))
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "hashTag"))
            dest.writeInt((if (InjectionUtil.getField<Boolean>(java.lang.Boolean.TYPE, Poster::class.java, poster, "isFavorite") as Boolean) 1 else 0))
            dest.writeInt(InjectionUtil.getField<Int>(Integer.TYPE, Poster::class.java, poster, "color") as Int)
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "coverImageUrl"))
            val latestEvents: List<Poster.LatestEvent>? = InjectionUtil.getField(InjectionUtil.GenericType<List<Poster.LatestEvent>>(), Poster::class.java, poster, "latestEvents")
            if (latestEvents == null) {
                dest.writeInt(-1)
            } else {
                dest.writeInt(latestEvents.size)
                val latestEventsLength = latestEvents.size
                for (index in 0 until latestEventsLength) {
                    val latestEvent = latestEvents[index]
                    `Poster$LatestEvent$$Parcelable`.write(latestEvent, dest, flags, collection)
                }
            }
            `Poster$Subscription$$Parcelable`.write(InjectionUtil.getField<Poster.Subscription>(Poster.Subscription::class.java, Poster::class.java, poster, "subscription"), dest, flags, collection)
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "bloodType"))
            // Long fields use writeLong, so read must use readLong at the same slot; a mismatch in
            // width shifts every value after it.
            dest.writeLong(InjectionUtil.getField<Long>(java.lang.Long.TYPE, Poster::class.java, poster, "twitterId") as Long)
            dest.writeInt((if (InjectionUtil.getField<Boolean>(java.lang.Boolean.TYPE, Poster::class.java, poster, "hasThanksMessage") as Boolean) 1 else 0))
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "birthPlace"))
            dest.writeInt((if (InjectionUtil.getField<Boolean>(java.lang.Boolean.TYPE, Poster::class.java, poster, "hasVideos") as Boolean) 1 else 0))
            dest.writeInt((if (InjectionUtil.getField<Boolean>(java.lang.Boolean.TYPE, Poster::class.java, poster, "isParticipatedRanking") as Boolean) 1 else 0))
            `Poster$FanRanking$$Parcelable`.write(InjectionUtil.getField<Poster.FanRanking>(Poster.FanRanking::class.java, Poster::class.java, poster, "fanRanking"), dest, flags, collection)
            dest.writeInt(InjectionUtil.getField<Int>(Integer.TYPE, Poster::class.java, poster, "streamCollabration") as Int)
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "imageUrl"))
            val categories: List<Category>? = InjectionUtil.getField(InjectionUtil.GenericType<List<Category>>(), Poster::class.java, poster, "categories")
            if (categories == null) {
                dest.writeInt(-1)
            } else {
                dest.writeInt(categories.size)
                val categoriesLength = categories.size
                for (index in 0 until categoriesLength) {
                    val category = categories[index]
                    `Category$$Parcelable`.write(category, dest, flags, collection)
                }
            }
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "introduction"))
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "thumbnailUrl"))
            // Supporters follow the same encoding. A supporter that already appeared elsewhere in
            // this poster's graph is written as its key only.
            val supporters: List<Supporter>? = InjectionUtil.getField(InjectionUtil.GenericType<List<Supporter>>(), Poster::class.java, poster, "supporters")
            if (supporters == null) {
                dest.writeInt(-1)
            } else {
                dest.writeInt(supporters.size)
                val supportersLength = supporters.size
                for (index in 0 until supportersLength) {
                    val supporter = supporters[index]
                    `Supporter$$Parcelable`.write(supporter, dest, flags, collection)
                }
            }
            dest.writeLong(InjectionUtil.getField<Long>(java.lang.Long.TYPE, Poster::class.java, poster, "birthDay") as Long)
            val groups: List<Poster.Group>? = InjectionUtil.getField(InjectionUtil.GenericType<List<Poster.Group>>(), Poster::class.java, poster, "groups")
            if (groups == null) {
                dest.writeInt(-1)
            } else {
                dest.writeInt(groups.size)
                val groupsLength = groups.size
                for (index in 0 until groupsLength) {
                    val group = groups[index]
                    `Poster$Group$$Parcelable`.write(group, dest, flags, collection)
                }
            }
            // Banner and Permission each write a key first and then their fields through their own
            // wrappers, with the shared collection.
            `Poster$Banner$$Parcelable`.write(InjectionUtil.getField<Poster.Banner>(Poster.Banner::class.java, Poster::class.java, poster, "banner"), dest, flags, collection)
            `Poster$Permission$$Parcelable`.write(InjectionUtil.getField<Poster.Permission>(Poster.Permission::class.java, Poster::class.java, poster, "permission"), dest, flags, collection)
            dest.writeLong(InjectionUtil.getField<Long>(java.lang.Long.TYPE, Poster::class.java, poster, "posterId") as Long)
            dest.writeInt(InjectionUtil.getField<Int>(Integer.TYPE, Poster::class.java, poster, "imageHeight") as Int)
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster::class.java, poster, "ruby"))
            dest.writeLong(InjectionUtil.getField<Long>(java.lang.Long.TYPE, Poster::class.java, poster, "contentCategory") as Long)
            dest.writeInt((if (InjectionUtil.getField<Boolean>(java.lang.Boolean.TYPE, Poster::class.java, poster, "isInhibitedStreaming") as Boolean) 1 else 0))
            // This is the last value written; read also ends with the matching ProfileVoice read.
            `Poster$ProfileVoice$$Parcelable`.write(InjectionUtil.getField<Poster.ProfileVoice>(Poster.ProfileVoice::class.java, Poster::class.java, poster, "profileVoice"), dest, flags, collection)
        }

        @JvmStatic
        fun read(parcel: Parcel, collection: IdentityCollection): Poster? {
            // The leading key is read first. If the collection already has it, the poster was
            // built earlier in this parcel, so the stored instance is returned and none of its
            // fields are read again.
            val key = parcel.readInt()
            if (collection.containsKey(key)) {
                if (collection.isReserved(key)) {
                    // A key that is reserved but still has no object stored means a reference back
                    // to an instance that could not be registered yet, so reading stops with an
                    // exception.
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return collection.get(key) as Poster?
                }
            }

            // The new Poster is stored under a newly reserved key before any field is read. A
            // nested object that refers back to this poster then gets this same, partly filled
            // instance instead of the reserved-key exception.
            val realKey = collection.reserve()
            // Built with its no-argument constructor, then filled field by field by name through
            // InjectionUtil.
            val entity = Poster()
            collection.put(realKey, entity)
            // Each read below mirrors the write at the same position in write, with the same order
            // and the same Parcel method.
            InjectionUtil.setField(Poster::class.java, entity, "posterRanking", parcel.readInt())
            InjectionUtil.setField(Poster::class.java, entity, "agoraAppIdForPreview", parcel.readString())
            // Nested reads share the collection, so keys written during the poster's write resolve
            // here under the same numbering.
            InjectionUtil.setField(Poster::class.java, entity, "counts", `Poster$Counts$$Parcelable`.read(parcel, collection))
            // Only 1 gives true; any other int, including 0, reads as false.
            InjectionUtil.setField(Poster::class.java, entity, "isBirthdayToday", parcel.readInt() == 1)
            InjectionUtil.setField(Poster::class.java, entity, "defaultContentCategory", parcel.readLong())
            InjectionUtil.setField(Poster::class.java, entity, "hasNewses", parcel.readInt() == 1)
            // A negative count rebuilds a null list. A count of 0 gives an empty list because
            // 0..-1 is an empty range. A count of 3 reads three elements in the order they were
            // written.
            val linksCount = parcel.readInt()
            val links: List<Poster.Link?>?
            if (linksCount < 0) {
                links = null
            } else {
                // Capacity comes from the count, and elements are nullable because each element
                // read is typed to return null.
                links = ArrayList(linksCount)
                for (i in 0..linksCount - 1) {
                    links.add(`Poster$Link$$Parcelable`.read(parcel, collection))
                }
            }

            // The list is set even when null, so a field that was null on the write side stays
            // null.
            InjectionUtil.setField(Poster::class.java, entity, "links", links)
            InjectionUtil.setField(Poster::class.java, entity, "nameJa", parcel.readString())
            InjectionUtil.setField(Poster::class.java, entity, "imageWidth", parcel.readInt())
            InjectionUtil.setField(Poster::class.java, entity, "dailyRanking", parcel.readInt())
            val ribbonName = parcel.readString()
            // Enum.valueOf throws IllegalArgumentException when the stored name matches no
            // Poster.Ribbon constant, for instance if a constant was renamed between write and
            // read.
            InjectionUtil.setField(Poster::class.java, entity, "ribbon", if (ribbonName == null) null else java.lang.Enum.valueOf(Poster.Ribbon::class.java, ribbonName) as Any)
            InjectionUtil.setField(Poster::class.java, entity, "nameEn", parcel.readString())
            InjectionUtil.setField(Poster::class.java, entity, "additionalProfile", parcel.readString())
            val labelsCount = parcel.readInt()
            val labels: List<PosterLabel?>?
            if (labelsCount < 0) {
                labels = null
            } else {
                labels = ArrayList(labelsCount)
                for (i in 0..labelsCount - 1) {
                    labels.add(`PosterLabel$$Parcelable`.read(parcel, collection))
                }
            }

            InjectionUtil.setField(Poster::class.java, entity, "labels", labels)
            val youTubesCount = parcel.readInt()
            val youTubes: List<Poster.YouTube?>?
            if (youTubesCount < 0) {
                youTubes = null
            } else {
                youTubes = ArrayList(youTubesCount)
                for (i in 0..youTubesCount - 1) {
                    youTubes.add(`Poster$YouTube$$Parcelable`.read(parcel, collection))
                }
            }

            InjectionUtil.setField(Poster::class.java, entity, "youTubes", youTubes)
            InjectionUtil.setField(Poster::class.java, entity, "monthlyRanking", parcel.readInt())
            InjectionUtil.setField(Poster::class.java, entity, "webUrls", `Poster$WebUrls$$Parcelable`.read(parcel, collection))
            InjectionUtil.setField(Poster::class.java, entity, "contents", parcel.readString())
            InjectionUtil.setField(Poster::class.java, entity, "name", parcel.readString())
            InjectionUtil.setField(Poster::class.java, entity, "isPermittedStreaming", parcel.readInt() == 1)
            InjectionUtil.setField(Poster::class.java, entity, "hashTag", parcel.readString())
            InjectionUtil.setField(Poster::class.java, entity, "isFavorite", parcel.readInt() == 1)
            InjectionUtil.setField(Poster::class.java, entity, "color", parcel.readInt())
            InjectionUtil.setField(Poster::class.java, entity, "coverImageUrl", parcel.readString())
            val latestEventsCount = parcel.readInt()
            val latestEvents: List<Poster.LatestEvent?>?
            if (latestEventsCount < 0) {
                latestEvents = null
            } else {
                latestEvents = ArrayList(latestEventsCount)
                for (i in 0..latestEventsCount - 1) {
                    latestEvents.add(`Poster$LatestEvent$$Parcelable`.read(parcel, collection))
                }
            }

            InjectionUtil.setField(Poster::class.java, entity, "latestEvents", latestEvents)
            InjectionUtil.setField(Poster::class.java, entity, "subscription", `Poster$Subscription$$Parcelable`.read(parcel, collection))
            InjectionUtil.setField(Poster::class.java, entity, "bloodType", parcel.readString())
            // Read as a long to match writeLong on the write side.
            InjectionUtil.setField(Poster::class.java, entity, "twitterId", parcel.readLong())
            InjectionUtil.setField(Poster::class.java, entity, "hasThanksMessage", parcel.readInt() == 1)
            InjectionUtil.setField(Poster::class.java, entity, "birthPlace", parcel.readString())
            InjectionUtil.setField(Poster::class.java, entity, "hasVideos", parcel.readInt() == 1)
            InjectionUtil.setField(Poster::class.java, entity, "isParticipatedRanking", parcel.readInt() == 1)
            InjectionUtil.setField(Poster::class.java, entity, "fanRanking", `Poster$FanRanking$$Parcelable`.read(parcel, collection))
            InjectionUtil.setField(Poster::class.java, entity, "streamCollabration", parcel.readInt())
            InjectionUtil.setField(Poster::class.java, entity, "imageUrl", parcel.readString())
            val categoriesCount = parcel.readInt()
            val categories: List<Category?>?
            if (categoriesCount < 0) {
                categories = null
            } else {
                categories = ArrayList(categoriesCount)
                for (i in 0..categoriesCount - 1) {
                    categories.add(`Category$$Parcelable`.read(parcel, collection))
                }
            }

            InjectionUtil.setField(Poster::class.java, entity, "categories", categories)
            InjectionUtil.setField(Poster::class.java, entity, "introduction", parcel.readString())
            InjectionUtil.setField(Poster::class.java, entity, "thumbnailUrl", parcel.readString())
            // Same count rule as the other lists: -1 gives null, and 0 gives an empty list.
            val supportersCount = parcel.readInt()
            val supporters: List<Supporter?>?
            if (supportersCount < 0) {
                supporters = null
            } else {
                supporters = ArrayList(supportersCount)
                for (i in 0..supportersCount - 1) {
                    supporters.add(`Supporter$$Parcelable`.read(parcel, collection))
                }
            }

            InjectionUtil.setField(Poster::class.java, entity, "supporters", supporters)
            InjectionUtil.setField(Poster::class.java, entity, "birthDay", parcel.readLong())
            val groupsCount = parcel.readInt()
            val groups: List<Poster.Group?>?
            if (groupsCount < 0) {
                groups = null
            } else {
                groups = ArrayList(groupsCount)
                for (i in 0..groupsCount - 1) {
                    groups.add(`Poster$Group$$Parcelable`.read(parcel, collection))
                }
            }

            InjectionUtil.setField(Poster::class.java, entity, "groups", groups)
            InjectionUtil.setField(Poster::class.java, entity, "banner", `Poster$Banner$$Parcelable`.read(parcel, collection))
            InjectionUtil.setField(Poster::class.java, entity, "permission", `Poster$Permission$$Parcelable`.read(parcel, collection))
            // posterId sits near the end of the stream, so it only comes out right if every
            // earlier field was read in step.
            InjectionUtil.setField(Poster::class.java, entity, "posterId", parcel.readLong())
            InjectionUtil.setField(Poster::class.java, entity, "imageHeight", parcel.readInt())
            InjectionUtil.setField(Poster::class.java, entity, "ruby", parcel.readString())
            InjectionUtil.setField(Poster::class.java, entity, "contentCategory", parcel.readLong())
            InjectionUtil.setField(Poster::class.java, entity, "isInhibitedStreaming", parcel.readInt() == 1)
            InjectionUtil.setField(Poster::class.java, entity, "profileVoice", `Poster$ProfileVoice$$Parcelable`.read(parcel, collection))
            // Stores the finished poster under the key read from the parcel, so later references
            // that use this key get this instance.
            collection.put(key, entity)
            return entity
        }

        @JvmField
        val CREATOR: Parcelable.Creator<`Poster$$Parcelable`> = object : Parcelable.Creator<`Poster$$Parcelable`> {
            // Android calls this to rebuild the wrapper. Each call decodes with a new, empty
            // IdentityCollection, matching the new one that writeToParcel uses.
            public override fun createFromParcel(parcel: Parcel): `Poster$$Parcelable` {
                return `Poster$$Parcelable`(`Poster$$Parcelable`.read(parcel, IdentityCollection()))
            }

            // Returns an array of the requested size with every slot null, as the
            // Parcelable.Creator contract expects.
            public override fun newArray(size: Int): Array<`Poster$$Parcelable`?> {
                return arrayOfNulls<`Poster$$Parcelable`>(size)
            }
        }
    }
}

/*
 * Converts a Poster.Link to and from an Android Parcel through the Parceler runtime. writeToParcel
 * and CREATOR each start a new IdentityCollection and delegate to the static write and read. Other
 * wrappers can call write and read directly with a collection they share. A link is stored as an
 * int key followed by its title and url strings, which read restores by reflection in the same
 * order.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Poster$Link$$Parcelable` : Parcelable, ParcelWrapper<Poster.Link> {

	private var link: Poster.Link ?= null

	constructor(link: Poster.Link?) {
		this.link = link
	}

	override fun getParcel(): Poster.Link? {
		return link
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		write(link, parcel, flags, IdentityCollection())
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField val CREATOR: Parcelable.Creator<`Poster$Link$$Parcelable`> = object : Parcelable.Creator<`Poster$Link$$Parcelable`> {
			override fun createFromParcel(parcel: Parcel): `Poster$Link$$Parcelable` {
				return `Poster$Link$$Parcelable`(read(parcel, IdentityCollection()))
			}

			override fun newArray(size: Int): Array<`Poster$Link$$Parcelable`?> {
				return arrayOfNulls(size)
			}
		}

		@JvmStatic
		fun write(`object`: Poster.Link?, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
			// getKey returns -1 when this collection has not seen the object yet. Otherwise only
			// the earlier key is written, so a link reached twice in one write is stored once and
			// read back as the same instance.
			val id: Int = identityCollection.getKey(`object`)
			if (id != -1) {
				parcel.writeInt(id)
			} else {
				val objectId: Int = identityCollection.put(`object`)
				parcel.writeInt(objectId)
				parcel.writeString(InjectionUtil.getField(String::class.java, Poster.Link::class.java, `object`, "title"))
				parcel.writeString(InjectionUtil.getField(String::class.java, Poster.Link::class.java, `object`, "url"))
			}
		}

		@JvmStatic
		fun read(parcel: Parcel, identityCollection: IdentityCollection): Poster.Link {
			val parcelableId: Int = parcel.readInt()
			return if (identityCollection.containsKey(parcelableId)) {
				if (identityCollection.isReserved(parcelableId)) {
					throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
				}
				identityCollection.get<Poster.Link>(parcelableId)
			} else {
				val reserve: Int = identityCollection.reserve()
				// The link comes from its no-argument constructor. It is stored under a reserved
				// key before any field is read, so any key taken later in the same read does not
				// collide with it.
				val `object`: Poster.Link = InjectionUtil.callConstructor(Poster.Link::class.java, arrayOf<Class<*>>(), arrayOf<Any>())
				identityCollection.put(reserve, `object`)
				// Strings must be read in the order write emits them: title, then url.
				InjectionUtil.setField(Poster.Link::class.java, `object`, "title", parcel.readString())
				InjectionUtil.setField(Poster.Link::class.java, `object`, "url", parcel.readString())
				identityCollection.put(parcelableId, `object`)
				`object`
			}
		}
	}
}

/*
 * Converts a Poster.PresentRanking to and from an Android Parcel via the Parceler runtime.
 * writeToParcel and CREATOR each start a new IdentityCollection. The static write and read are
 * also called by the Holder wrapper, which passes its own collection so that rankings shared
 * within one holder keep their identity. The layout is an int key, then name, count, rank and
 * thumbnailUrl, and read must take them in that order.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Poster$PresentRanking$$Parcelable` : Parcelable, ParcelWrapper<Poster.PresentRanking> {

	private var presentRanking: Poster.PresentRanking ?= null

	constructor(presentRanking: Poster.PresentRanking?) {
		this.presentRanking = presentRanking
	}

	override fun getParcel(): Poster.PresentRanking? {
		return presentRanking
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		write(presentRanking, parcel, flags, IdentityCollection())
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<`Poster$PresentRanking$$Parcelable`> = object : Parcelable.Creator<`Poster$PresentRanking$$Parcelable`> {
			override fun createFromParcel(parcel: Parcel): `Poster$PresentRanking$$Parcelable` {
				return `Poster$PresentRanking$$Parcelable`(read(parcel, IdentityCollection()))
			}

			override fun newArray(size: Int): Array<`Poster$PresentRanking$$Parcelable`?> {
				return arrayOfNulls(size)
			}
		}

		@JvmStatic
		fun write(`object`: Poster.PresentRanking?, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
			// A ranking already in the collection is written as its key alone. For example, if one
			// ranking appears twice in a holder's list, the second entry costs a single int and
			// reads back as the identical instance.
			val id: Int = identityCollection.getKey(`object`)
			if (id != -1) {
				parcel.writeInt(id)
			} else {
				val objectId: Int = identityCollection.put(`object`)
				parcel.writeInt(objectId)
				parcel.writeString(InjectionUtil.getField(String::class.java, Poster.PresentRanking::class.java, `object`, "name"))
				// count and rank are primitive ints, fetched with the primitive Int class, so they
				// carry no null.
				parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Poster.PresentRanking::class.java, `object`, "count"))
				parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Poster.PresentRanking::class.java, `object`, "rank"))
				parcel.writeString(InjectionUtil.getField(String::class.java, Poster.PresentRanking::class.java, `object`, "thumbnailUrl"))
			}
		}

		@JvmStatic
		fun read(parcel: Parcel, identityCollection: IdentityCollection): Poster.PresentRanking {
			val parcelableId: Int = parcel.readInt()
			return if (identityCollection.containsKey(parcelableId)) {
				// The key is known but its object is still under construction. That means an
				// instance loop, and reading stops rather than returning a partial ranking.
				if (identityCollection.isReserved(parcelableId)) {
					throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
				}
				identityCollection.get<Poster.PresentRanking>(parcelableId)
			} else {
				val reserve: Int = identityCollection.reserve()
				// The instance is built with its no-argument constructor and registered under a
				// reserved key before any field is read.
				val `object`: Poster.PresentRanking = InjectionUtil.callConstructor(Poster.PresentRanking::class.java, arrayOf<Class<*>>(), arrayOf<Any>())
				identityCollection.put(reserve, `object`)
				InjectionUtil.setField(Poster.PresentRanking::class.java, `object`, "name", parcel.readString())
				// Reads alternate to mirror write: string, int, int, string. Swapping two of them
				// would make each later read interpret the wrong bytes.
				InjectionUtil.setField(Poster.PresentRanking::class.java, `object`, "count", parcel.readInt())
				InjectionUtil.setField(Poster.PresentRanking::class.java, `object`, "rank", parcel.readInt())
				InjectionUtil.setField(Poster.PresentRanking::class.java, `object`, "thumbnailUrl", parcel.readString())
				identityCollection.put(parcelableId, `object`)
				`object`
			}
		}
	}
}

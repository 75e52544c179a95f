/*
 * Converts a Poster.PresentRanking.Holder, a list of rankings plus counters, times and a type
 * enum, to and from an Android Parcel via the Parceler runtime. writeToParcel and CREATOR each
 * start a fresh IdentityCollection and call the static write and read. Those pass the same
 * collection down to the PresentRanking wrapper for every list element. The layout is the holder's
 * key, the list length or -1 for null, each ranking, then num, presentId, startTime, endTime and
 * the type's name, and read consumes them in that order.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Poster$PresentRanking$Holder$$Parcelable` : Parcelable, ParcelWrapper<Poster.PresentRanking.Holder> {

	private var holder: Poster.PresentRanking.Holder ?= null

	constructor(holder: Poster.PresentRanking.Holder?) {
		this.holder = holder
	}

	override fun getParcel(): Poster.PresentRanking.Holder? {
		return holder
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		write(holder, parcel, flags, IdentityCollection())
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<`Poster$PresentRanking$Holder$$Parcelable`> = object : Parcelable.Creator<`Poster$PresentRanking$Holder$$Parcelable`> {
			override fun createFromParcel(parcel: Parcel): `Poster$PresentRanking$Holder$$Parcelable` {
				return `Poster$PresentRanking$Holder$$Parcelable`(read(parcel, IdentityCollection()))
			}

			override fun newArray(size: Int): Array<`Poster$PresentRanking$Holder$$Parcelable`?> {
				return arrayOfNulls(size)
			}
		}

		@JvmStatic
		fun write(`object`: Poster.PresentRanking.Holder?, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
			// -1 means this holder is new to the collection. Any other value is the key it already
			// received, and only that key is written.
			val id: Int = identityCollection.getKey(`object`)
			if (id != -1) {
				parcel.writeInt(id)
			} else {
				val objectId: Int = identityCollection.put(`object`)
				parcel.writeInt(objectId)
				// A null list is marked by a length of -1, which read turns back into null. An
				// empty list writes 0 and reads back as an empty ArrayList.
				if (InjectionUtil.getField(InjectionUtil.GenericType<List<Poster.PresentRanking>>(), Poster.PresentRanking.Holder::class.java, `object`, "ranks") == null) {
					parcel.writeInt(-1)
				} else {
					parcel.writeInt((InjectionUtil.getField(InjectionUtil.GenericType<List<Poster.PresentRanking>>(), Poster.PresentRanking.Holder::class.java, `object`, "ranks") as List<Poster.PresentRanking?>).size)
					for (presentRankingsElement: Poster.PresentRanking? in (InjectionUtil.getField(InjectionUtil.GenericType<List<Poster.PresentRanking>>(), Poster.PresentRanking.Holder::class.java, `object`, "ranks") as List<Poster.PresentRanking?>)) {
						// Each element passes through the ranking wrapper with the shared
						// collection. A ranking repeated in the list is therefore written in full
						// once and as its key afterwards.
						`Poster$PresentRanking$$Parcelable`.write(presentRankingsElement, parcel, flags, identityCollection)
					}
				}
				parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Poster.PresentRanking.Holder::class.java, `object`, "num"))
				// presentId, startTime and endTime are longs written with writeLong, and read must
				// fetch them with readLong to stay aligned.
				parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, Poster.PresentRanking.Holder::class.java, `object`, "presentId"))
				parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, Poster.PresentRanking.Holder::class.java, `object`, "startTime"))
				parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, Poster.PresentRanking.Holder::class.java, `object`, "endTime"))
				val type: Poster.PresentRanking.Holder.Type? = InjectionUtil.getField(Poster.PresentRanking.Holder.Type::class.java, Poster.PresentRanking.Holder::class.java, `object`, "type")
				// The enum travels as its name, or as a null string when type is null.
				parcel.writeString(type?.name)
			}
		}

		@JvmStatic
		fun read(parcel: Parcel, identityCollection: IdentityCollection): Poster.PresentRanking.Holder? {
			val parcelableId: Int = parcel.readInt()
			return if (identityCollection.containsKey(parcelableId)) {
				if (identityCollection.isReserved(parcelableId)) {
					throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
				}
				identityCollection.get<Poster.PresentRanking.Holder>(parcelableId)
			} else {
				val reserve: Int = identityCollection.reserve()
				val `object`: Poster.PresentRanking.Holder = InjectionUtil.callConstructor(Poster.PresentRanking.Holder::class.java, arrayOf<Class<*>>(), arrayOf<Any>())
				// The holder is registered under a reserved key before its rankings are read.
				// Nested reads therefore take their own keys after it.
				identityCollection.put(reserve, `object`)
				var ranksCount: Int = parcel.readInt()
				var ranks: java.util.ArrayList<Poster.PresentRanking>? = null
				// Any negative length yields a null list, not only the -1 that write produces.
				if (ranksCount < 0) {
					ranks = null
				} else {
					// The list is presized to the stored count and filled by reading that many
					// rankings, each of which may be a back-reference to one read earlier.
					ranks = ArrayList<Poster.PresentRanking>(ranksCount)
					for (_i: Int in 0 until ranksCount) {
						ranks.add(`Poster$PresentRanking$$Parcelable`.read(parcel, identityCollection))
					}
				}
				InjectionUtil.setField(Poster.PresentRanking.Holder::class.java, `object`, "ranks", ranks)
				InjectionUtil.setField(Poster.PresentRanking.Holder::class.java, `object`, "num", parcel.readInt())
				InjectionUtil.setField(Poster.PresentRanking.Holder::class.java, `object`, "presentId", parcel.readLong())
				InjectionUtil.setField(Poster.PresentRanking.Holder::class.java, `object`, "startTime", parcel.readLong())
				InjectionUtil.setField(Poster.PresentRanking.Holder::class.java, `object`, "endTime", parcel.readLong())
				val `type`: String? = parcel.readString()
				// valueOf throws IllegalArgumentException if the stored name is not a constant of
				// Holder.Type, for instance after a constant is renamed between write and read.
				InjectionUtil.setField(Poster.PresentRanking.Holder::class.java, `object`, "type", if (`type` == null) null else java.lang.Enum.valueOf(Poster.PresentRanking.Holder.Type::class.java, `type`))
				// The finished holder is also stored under the key read from the parcel, so later
				// back-references to that key resolve to it.
				identityCollection.put(parcelableId, `object`)
				`object`
			}
		}
	}
}

/*
 * Converts a Poster.ProfileVoice to and from an Android Parcel via the Parceler runtime.
 * writeToParcel and CREATOR each open a fresh IdentityCollection and delegate to the static write
 * and read, so identity is tracked only within one parcel operation. The layout is an int key, the
 * duration as an int, then the url string.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Poster$ProfileVoice$$Parcelable` : Parcelable, ParcelWrapper<Poster.ProfileVoice> {

	private var profileVoice: Poster.ProfileVoice ?= null

	constructor(profileVoice: Poster.ProfileVoice?) {
		this.profileVoice = profileVoice
	}

	override fun getParcel(): Poster.ProfileVoice? {
		return profileVoice
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		write(profileVoice, parcel, flags, IdentityCollection())
	}

	/**
	 * Returns 0 because the written data holds no file descriptors.
	 */
	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<`Poster$ProfileVoice$$Parcelable`> = object : Parcelable.Creator<`Poster$ProfileVoice$$Parcelable`> {
			override fun createFromParcel(parcel: Parcel): `Poster$ProfileVoice$$Parcelable` {
				return `Poster$ProfileVoice$$Parcelable`(read(parcel, IdentityCollection()))
			}

			override fun newArray(size: Int): Array<`Poster$ProfileVoice$$Parcelable`?> {
				return arrayOfNulls(size)
			}
		}

		@JvmStatic
		fun write(`object`: Poster.ProfileVoice?, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
			// A result other than -1 means this voice was already written with the same
			// collection, so only its key is emitted.
			val id: Int = identityCollection.getKey(`object`)
			if (id != -1) {
				parcel.writeInt(id)
			} else {
				val objectId: Int = identityCollection.put(`object`)
				parcel.writeInt(objectId)
				// duration is a primitive int field, fetched with the primitive Int class, so it
				// is never null.
				parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Poster.ProfileVoice::class.java, `object`, "duration"))
				parcel.writeString(InjectionUtil.getField(String::class.java, Poster.ProfileVoice::class.java, `object`, "url"))
			}
		}

		@JvmStatic
		fun read(parcel: Parcel, identityCollection: IdentityCollection): Poster.ProfileVoice {
			val parcelableId: Int = parcel.readInt()
			return if (identityCollection.containsKey(parcelableId)) {
				// A reserved key marks an object still being built. Reaching it again means a
				// loop, and reading stops with an exception.
				if (identityCollection.isReserved(parcelableId)) {
					throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
				}
				identityCollection.get<Poster.ProfileVoice>(parcelableId)
			} else {
				val reserve: Int = identityCollection.reserve()
				// Built with its no-argument constructor and registered under a reserved key
				// before the fields are read, so any later key in the same read gets a distinct
				// slot.
				val `object`: Poster.ProfileVoice = InjectionUtil.callConstructor(Poster.ProfileVoice::class.java, arrayOf<Class<*>>(), arrayOf<Any>())
				identityCollection.put(reserve, `object`)
				// Reads follow write's order, int then string. Reversing them would misread both
				// values.
				InjectionUtil.setField(Poster.ProfileVoice::class.java, `object`, "duration", parcel.readInt())
				InjectionUtil.setField(Poster.ProfileVoice::class.java, `object`, "url", parcel.readString())
				identityCollection.put(parcelableId, `object`)
				`object`
			}
		}
	}
}

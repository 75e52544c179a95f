/*
 * Converts a Poster.Permission to and from an Android Parcel through the Parceler runtime.
 * writeToParcel and CREATOR each open a new IdentityCollection and delegate to the static write
 * and read, which share one layout: an int key, then eight flags stored as ints. Each flag is
 * written as 1 or 0 and read back as true only when the int equals 1. read must consume the flags
 * in exactly the order write emits them, or every later flag lands on the wrong field.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Poster$Permission$$Parcelable` : Parcelable, ParcelWrapper<Poster.Permission> {

	/**
	 * Holds whatever was passed in or read back, and may be null.
	 */
	private var permission: Poster.Permission ?= null

	constructor(permission: Poster.Permission?) {
		this.permission = permission
	}

	override fun getParcel(): Poster.Permission? {
		return permission
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		write(permission, parcel, flags, IdentityCollection())
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField val CREATOR: Parcelable.Creator<`Poster$Permission$$Parcelable`> = object : Parcelable.Creator<`Poster$Permission$$Parcelable`> {
			override fun createFromParcel(parcel: Parcel): `Poster$Permission$$Parcelable` {
				return `Poster$Permission$$Parcelable`(read(parcel, IdentityCollection()))
			}

			override fun newArray(size: Int): Array<`Poster$Permission$$Parcelable`?> {
				return arrayOfNulls(size)
			}
		}

		@JvmStatic
		fun write(`object`: Poster.Permission?, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
			// A result of -1 means the object is new to this collection. Any other value means it
			// was already written in this pass, so only its key goes out.
			val id: Int = identityCollection.getKey(`object`)
			if (id != -1) {
				parcel.writeInt(id)
			} else {
				// put assigns the new key, which is written ahead of the fields so that read can
				// recognise the same object if it appears again.
				val objectId: Int = identityCollection.put(`object`)
				parcel.writeInt(objectId)
				// Flags are fetched from the object's fields by name through reflection, so
				// renaming a field in Poster.Permission breaks both this write and the matching
				// setField in read.
				parcel.writeInt(if (InjectionUtil.getField(Boolean::class.javaPrimitiveType, Poster.Permission::class.java, `object`, "isManageableUser")) 1 else 0)
				parcel.writeInt(if (InjectionUtil.getField(Boolean::class.javaPrimitiveType, Poster.Permission::class.java, `object`, "isManageableCompany")) 1 else 0)
				parcel.writeInt(if (InjectionUtil.getField(Boolean::class.javaPrimitiveType, Poster.Permission::class.java, `object`, "isManageableReport")) 1 else 0)
				parcel.writeInt(if (InjectionUtil.getField(Boolean::class.javaPrimitiveType, Poster.Permission::class.java, `object`, "isManageableEvent")) 1 else 0)
				parcel.writeInt(if (InjectionUtil.getField(Boolean::class.javaPrimitiveType, Poster.Permission::class.java, `object`, "isManageableMagazine")) 1 else 0)
				parcel.writeInt(if (InjectionUtil.getField(Boolean::class.javaPrimitiveType, Poster.Permission::class.java, `object`, "isPostable")) 1 else 0)
				parcel.writeInt(if (InjectionUtil.getField(Boolean::class.javaPrimitiveType, Poster.Permission::class.java, `object`, "isManageableSupport")) 1 else 0)
				parcel.writeInt(if (InjectionUtil.getField(Boolean::class.javaPrimitiveType, Poster.Permission::class.java, `object`, "needAccept")) 1 else 0)
			}
		}

		@JvmStatic
		fun read(parcel: Parcel, identityCollection: IdentityCollection): Poster.Permission {
			val parcelableId: Int = parcel.readInt()
			return if (identityCollection.containsKey(parcelableId)) {
				// A reserved key belongs to an object that is still being built. Returning it
				// would hand out a half-filled instance, so reading stops with an exception
				// instead.
				if (identityCollection.isReserved(parcelableId)) {
					throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
				}
				identityCollection.get<Poster.Permission>(parcelableId)
			} else {
				val reserve: Int = identityCollection.reserve()
				// The object is made with its no-argument constructor and registered under the
				// reserved key before any flag is read.
				val `object`: Poster.Permission = Poster.Permission()
				identityCollection.put(reserve, `object`)
				// readInt() == 1 turns 1 into true and any other value, whether 0 or a stray 2,
				// into false.
				InjectionUtil.setField(Poster.Permission::class.java, `object`, "isManageableUser", parcel.readInt() == 1)
				InjectionUtil.setField(Poster.Permission::class.java, `object`, "isManageableCompany", parcel.readInt() == 1)
				InjectionUtil.setField(Poster.Permission::class.java, `object`, "isManageableReport", parcel.readInt() == 1)
				InjectionUtil.setField(Poster.Permission::class.java, `object`, "isManageableEvent", parcel.readInt() == 1)
				InjectionUtil.setField(Poster.Permission::class.java, `object`, "isManageableMagazine", parcel.readInt() == 1)
				InjectionUtil.setField(Poster.Permission::class.java, `object`, "isPostable", parcel.readInt() == 1)
				InjectionUtil.setField(Poster.Permission::class.java, `object`, "isManageableSupport", parcel.readInt() == 1)
				InjectionUtil.setField(Poster.Permission::class.java, `object`, "needAccept", parcel.readInt() == 1)
				identityCollection.put(parcelableId, `object`)
				`object`
			}
		}
	}
}

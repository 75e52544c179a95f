/*
 * Wraps a Message.Group so it can travel inside an Android Parcel, writing and reading its single
 * name string after an identity int. The companion's write and read are also called by the Poster
 * wrapper with its own IdentityCollection, so a Group object met twice is written once and comes
 * back as one instance. The instance methods and CREATOR each start a fresh collection per
 * top-level parcel.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Message$Group$$Parcelable` : Parcelable, ParcelWrapper<Message.Group> {
  private val group: Message.Group

  constructor(group: Message.Group) {
    this.group = group;
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    `Message$Group$$Parcelable`.write(group, dest, flags, IdentityCollection())
  }

  override fun describeContents(): Int {
    return 0;
  }

  override fun getParcel(): Message.Group {
    return group
  }

  companion object {
    @JvmField public val CREATOR: Parcelable.Creator<`Message$Group$$Parcelable`> = object : Parcelable.Creator<`Message$Group$$Parcelable`> {

      override fun createFromParcel(parcel: Parcel): `Message$Group$$Parcelable` {
        return `Message$Group$$Parcelable`(`Message$Group$$Parcelable`.read(parcel, IdentityCollection()))
      }

      override fun newArray(size: Int): Array<`Message$Group$$Parcelable`?> {
        return arrayOfNulls(size)
      }
    }

    @JvmStatic fun write(`object`: Message.Group, parcel: Parcel, parcelFlags: Int, parcelsSeen: IdentityCollection) {
      // getKey gives -1 for an object not yet written; a known object is emitted only as its
      // identity int, which read turns back into the same instance.
      var identity: Int = parcelsSeen.getKey(`object`)
      if (identity != -1) {
        parcel.writeInt(identity)
      } else {
        identity = parcelsSeen.put(`object`)
        parcel.writeInt(identity)
        parcel.writeString(InjectionUtil.getField(String::class.java, Message.Group::class.java, `object`, "name") as String?)
      }
    }

    @JvmStatic fun read(parcel: Parcel, parcelsSeen: IdentityCollection): Message.Group {
      val identity: Int = parcel.readInt()

      if (parcelsSeen.containsKey(identity)) {
        if (parcelsSeen.isReserved(identity)) {
          throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
        } else {
          return parcelsSeen.get(identity) as Message.Group
        }
      } else {
        // An empty Group is created first and its name is set afterwards by reflection, so fields
        // must be read in the same order write emitted them.
        val pReserved = parcelsSeen.reserve()
        val group = Message.Group()
        parcelsSeen.put(pReserved, group)

        InjectionUtil.setField(Message.Group::class.java, group, "name", parcel.readString())
        parcelsSeen.put(identity, group)
        return group
      }
    }
  }
}

/*
 * Carries a Message.Poster through an Android Parcel as an identity int, imageUrl, name, the
 * groups list and posterId, in that order. Each group is handed to the Group wrapper with the same
 * IdentityCollection, so a Group object listed twice is written once and read back as one
 * instance. read mirrors write step by step, building a default Poster and filling its fields by
 * reflection.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Message$Poster$$Parcelable` : Parcelable, ParcelWrapper<Message.Poster> {
  private val poster: Message.Poster

  constructor(poster: Message.Poster) {
    this.poster = poster;
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // A fresh IdentityCollection per top-level write keeps identity numbers local to this parcel.
    `Message$Poster$$Parcelable`.write(poster, dest, flags, IdentityCollection())
  }

  override fun describeContents(): Int {
    return 0;
  }

  override fun getParcel(): Message.Poster {
    return poster
  }

  companion object {
    @JvmField public val CREATOR: Parcelable.Creator<`Message$Poster$$Parcelable`> = object : Parcelable.Creator<`Message$Poster$$Parcelable`> {

      override fun createFromParcel(parcel: Parcel): `Message$Poster$$Parcelable` {
        return `Message$Poster$$Parcelable`(`Message$Poster$$Parcelable`.read(parcel, IdentityCollection()))
      }

      override fun newArray(size: Int): Array<`Message$Poster$$Parcelable`?> {
        return arrayOfNulls(size)
      }
    }

    @JvmStatic fun write(`object`: Message.Poster, parcel: Parcel, parcelFlags: Int, parcelsSeen: IdentityCollection) {
      var identity: Int = parcelsSeen.getKey(`object`)
      if (identity != -1) {
        parcel.writeInt(identity)
      } else {
        identity = parcelsSeen.put(`object`)
        parcel.writeInt(identity)
        parcel.writeString(InjectionUtil.getField(String::class.java, Message.Poster::class.java, `object`, "imageUrl") as String?)
        parcel.writeString(InjectionUtil.getField(String::class.java, Message.Poster::class.java, `object`, "name") as String?)
        // The list is preceded by its length, with -1 standing for a null list; an empty list
        // writes 0 and no elements, and two groups write 2 followed by each group's record.
        if (InjectionUtil.getField(InjectionUtil.GenericType<List<Message.Group>>(), Message.Poster::class.java, `object`, "groups") == null) {
          parcel.writeInt(-1)
        } else {
          parcel.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<Message.Group>>(), Message.Poster::class.java, `object`, "groups").size)
          for (group in InjectionUtil.getField(InjectionUtil.GenericType<List<Message.Group>>(), Message.Poster::class.java, `object`, "groups")) {
            `Message$Group$$Parcelable`.write(group, parcel, parcelFlags, parcelsSeen)
          }
        }
        // posterId comes after the groups, so read only reaches it once every group record has
        // been consumed.
        parcel.writeLong(java.lang.Long.valueOf((InjectionUtil.getField(java.lang.Long.TYPE, Message.Poster::class.java, `object`, "posterId")) as Long))
      }
    }

    @JvmStatic fun read(parcel: Parcel, parcelsSeen: IdentityCollection): Message.Poster {
      val identity: Int = parcel.readInt()

      if (parcelsSeen.containsKey(identity)) {
        if (parcelsSeen.isReserved(identity)) {
          throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
        } else {
          return parcelsSeen.get(identity) as Message.Poster
        }
      } else {
        val pReserved = parcelsSeen.reserve()
        val poster = Message.Poster()
        parcelsSeen.put(pReserved, poster)

        InjectionUtil.setField(Message.Poster::class.java, poster, "imageUrl", parcel.readString())
        InjectionUtil.setField(Message.Poster::class.java, poster, "name", parcel.readString())
        // A negative length restores groups as null; otherwise exactly that many Group records are
        // read into a new ArrayList, so 0 gives an empty list.
        val `groupsLength` = parcel.readInt()

        val `groups`: ArrayList<Message.Group>?
        if (`groupsLength` < 0) {
          groups = null
        } else {
          groups = ArrayList(`groupsLength`)
          var i = 0
          while (i < `groupsLength`) {
            // Each element is read through the shared collection, so an identity already seen
            // returns the earlier Group object.
            groups.add(`Message$Group$$Parcelable`.read(parcel, parcelsSeen))
            i++
          }
        }

        InjectionUtil.setField(Message.Poster::class.java, poster, "groups", groups)
        InjectionUtil.setField(Message.Poster::class.java, poster, "posterId", (java.lang.Long.valueOf(parcel.readLong())))
        // Registering under the stream identity lets a later reference to this Poster in the same
        // parcel resolve to it.
        parcelsSeen.put(identity, poster)
        return poster
      }
    }
  }
}

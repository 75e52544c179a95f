/*
 * Flattens a Message into an Android Parcel and rebuilds it field by field through InjectionUtil
 * reflection. write emits an identity int and then sixteen values in a fixed order that differs
 * from the constructor order. read creates a default Message and assigns the values back in
 * exactly that order, handing link and poster to the Link and Poster wrappers with the same
 * IdentityCollection. Those nested calls must keep their places in the sequence, since each
 * consumes its own run of values from the stream.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import jp.pelvira.cheerz.lib.models.Message.Link
import jp.pelvira.cheerz.lib.models.Message.Type
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Message$$Parcelable` : Parcelable, ParcelWrapper<Message> {
  private val message: Message

  constructor(message: Message) {
    this.message = message;
  }

  /**
   * Each top-level write starts a new IdentityCollection, so identity numbers only have meaning
   * inside this one parcel.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    `Message$$Parcelable`.write(message, dest, flags, IdentityCollection())
  }

  /**
   * 0 means the parcel carries no file descriptors.
   */
  override fun describeContents(): Int {
    return 0;
  }

  override fun getParcel(): Message {
    return message
  }

  companion object {
    @JvmField public val CREATOR: Parcelable.Creator<`Message$$Parcelable`> = object : Parcelable.Creator<`Message$$Parcelable`> {

      override fun createFromParcel(parcel: Parcel): `Message$$Parcelable` {
        return `Message$$Parcelable`(`Message$$Parcelable`.read(parcel, IdentityCollection()))
      }

      override fun newArray(size: Int): Array<`Message$$Parcelable`?> {
        return arrayOfNulls(size)
      }
    }

    @JvmStatic fun write(`object`: Message, parcel: Parcel, parcelFlags: Int, parcelsSeen: IdentityCollection) {
      var identity: Int = parcelsSeen.getKey(`object`)
      if (identity != -1) {
        parcel.writeInt(identity)
      } else {
        identity = parcelsSeen.put(`object`)
        parcel.writeInt(identity)
        // Booleans travel as ints, 1 for true and 0 for false; read treats only 1 as true.
        parcel.writeInt(if (InjectionUtil.getField(java.lang.Boolean.TYPE, Message::class.java, `object`, "read") as Boolean) 1 else 0)
        // Nullable intType is written as a marker: -1 for null, otherwise 1 followed by the value,
        // so a code of 4 becomes the ints 1 and 4.
        if (InjectionUtil.getField(Int::class.javaObjectType, Message::class.java, `object`, "intType") == null) {
          parcel.writeInt(-1)
        } else {
          parcel.writeInt(1)
          parcel.writeInt((InjectionUtil.getField(Int::class.javaObjectType, Message::class.java, `object`, "intType") as Int))
        }
        parcel.writeString(InjectionUtil.getField(String::class.java, Message::class.java, `object`, "bodyImageUrl") as String?)
        // The Link goes inline through its own wrapper with the shared collection, so a Link
        // object reached again in this parcel is written once.
        `Message$Link$$Parcelable`.write(InjectionUtil.getField(Link::class.java, Message::class.java, `object`, "link") as Link, parcel, parcelFlags, parcelsSeen)
        parcel.writeLong(java.lang.Long.valueOf((InjectionUtil.getField(java.lang.Long.TYPE, Message::class.java, `object`, "messageId")) as Long))
        val type = InjectionUtil.getField(Type::class.java, Message::class.java, `object`, "type")
        // type is stored by its enum name, and a null type as a null string.
        parcel.writeString(type?.name)
        parcel.writeLong(java.lang.Long.valueOf(InjectionUtil.getField(java.lang.Long.TYPE, Message::class.java, `object`, "endAt")) as Long)
        parcel.writeString(InjectionUtil.getField(String::class.java, Message::class.java, `object`, "titleHtml") as String?)
        parcel.writeInt(if (InjectionUtil.getField(java.lang.Boolean.TYPE, Message::class.java, `object`, "pointReceived") as Boolean) 1 else 0)
        parcel.writeInt(java.lang.Integer.valueOf(InjectionUtil.getField(java.lang.Integer.TYPE, Message::class.java, `object`, "freePoint")) as Int)
        parcel.writeLong(java.lang.Long.valueOf(InjectionUtil.getField(java.lang.Long.TYPE, Message::class.java, `object`, "itemId") as Long))
        parcel.writeLong(java.lang.Long.valueOf(InjectionUtil.getField(java.lang.Long.TYPE, Message::class.java, `object`, "postedAt") as Long))
        parcel.writeLong(java.lang.Long.valueOf(InjectionUtil.getField(java.lang.Long.TYPE, Message::class.java, `object`, "labelId") as Long))
        parcel.writeString(InjectionUtil.getField(String::class.java, Message::class.java, `object`, "text") as String?)
        // The Poster, including its groups, is written inline here, between text and startAt.
        `Message$Poster$$Parcelable`.write(InjectionUtil.getField(Message.Poster::class.java, Message::class.java, `object`, "poster") as Message.Poster, parcel, parcelFlags, parcelsSeen)
        parcel.writeLong(java.lang.Long.valueOf(InjectionUtil.getField(java.lang.Long.TYPE, Message::class.java, `object`, "startAt")) as Long)
      }
    }

    @JvmStatic fun read(parcel: Parcel, parcelsSeen: IdentityCollection): Message {
      val identity: Int = parcel.readInt()

      if (parcelsSeen.containsKey(identity)) {
        // A known identity that is still reserved marks an instance whose read has not finished; a
        // known, finished one is returned as is, so shared references stay shared.
        if (parcelsSeen.isReserved(identity)) {
          throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
        } else {
          return parcelsSeen.get(identity) as Message
        }
      } else {
        val pReserved = parcelsSeen.reserve()
        val message = Message()
        parcelsSeen.put(pReserved, message)

        InjectionUtil.setField(Message::class.java, message, "read", (parcel.readInt() == 1))
        // Reads the marker first; when it is not negative, a second readInt supplies the value,
        // mirroring the two-int form that write uses.
        InjectionUtil.setField(Message::class.java, message, "intType", if (parcel.readInt() < 0) null else parcel.readInt())
        InjectionUtil.setField(Message::class.java, message, "bodyImageUrl", parcel.readString())
        InjectionUtil.setField(Message::class.java, message, "link", `Message$Link$$Parcelable`.read(parcel, parcelsSeen))
        InjectionUtil.setField(Message::class.java, message, "messageId", java.lang.Long.valueOf(parcel.readLong()))
        // A null string gives a null type; a name with no matching Type constant makes
        // Enum.valueOf throw IllegalArgumentException.
        InjectionUtil.setField(Message::class.java, message, "type", (parcel.readString()?.let { Type.valueOf(it) }))
        InjectionUtil.setField(Message::class.java, message, "endAt", java.lang.Long.valueOf(parcel.readLong()))
        InjectionUtil.setField(Message::class.java, message, "titleHtml", parcel.readString())
        InjectionUtil.setField(Message::class.java, message, "pointReceived", (parcel.readInt() == 1))
        InjectionUtil.setField(Message::class.java, message, "freePoint", Integer.valueOf(parcel.readInt()))
        InjectionUtil.setField(Message::class.java, message, "itemId", java.lang.Long.valueOf(parcel.readLong()))
        InjectionUtil.setField(Message::class.java, message, "postedAt", java.lang.Long.valueOf(parcel.readLong()))
        InjectionUtil.setField(Message::class.java, message, "labelId", java.lang.Long.valueOf(parcel.readLong()))
        InjectionUtil.setField(Message::class.java, message, "text", parcel.readString())
        InjectionUtil.setField(Message::class.java, message, "poster", `Message$Poster$$Parcelable`.read(parcel, parcelsSeen))
        InjectionUtil.setField(Message::class.java, message, "startAt", java.lang.Long.valueOf(parcel.readLong()))
        // The finished object is recorded under the stream's identity so later references to it
        // return this same instance.
        parcelsSeen.put(identity, message)
        return message
      }
    }
  }
}

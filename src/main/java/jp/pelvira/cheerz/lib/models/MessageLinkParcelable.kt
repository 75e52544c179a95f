/*
 * Wraps a Message.Link for Android Parcel transport, storing title and then url as two strings
 * after an identity int. Message's wrapper calls the companion write and read directly with its
 * shared IdentityCollection. writeToParcel and CREATOR each begin a fresh collection, so
 * identities only match within one parcel operation.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import jp.pelvira.cheerz.lib.models.Message.Link
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Message$Link$$Parcelable` : Parcelable, ParcelWrapper<Link> {
  private val link: Link

  constructor(link: Link) {
    this.link = link;
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    `Message$Link$$Parcelable`.write(link, dest, flags, IdentityCollection())
  }

  override fun describeContents(): Int {
    return 0;
  }

  override fun getParcel(): Link {
    return link
  }

  companion object {
    @JvmField public val CREATOR: Parcelable.Creator<`Message$Link$$Parcelable`> = object : Parcelable.Creator<`Message$Link$$Parcelable`> {

      override fun createFromParcel(parcel: Parcel): `Message$Link$$Parcelable` {
        return `Message$Link$$Parcelable`(`Message$Link$$Parcelable`.read(parcel, IdentityCollection()))
      }

      override fun newArray(size: Int): Array<`Message$Link$$Parcelable`?> {
        return arrayOfNulls(size)
      }
    }

    @JvmStatic fun write(`object`: Link, parcel: Parcel, parcelFlags: Int, parcelsSeen: IdentityCollection) {
      var identity: Int = parcelsSeen.getKey(`object`)
      // A Link already seen in this operation is written as its identity alone, which keeps shared
      // instances shared after reading.
      if (identity != -1) {
        parcel.writeInt(identity)
      } else {
        identity = parcelsSeen.put(`object`)
        parcel.writeInt(identity)
        // title must stay before url because read assigns the two strings in this same order;
        // swapping one side swaps the values.
        parcel.writeString(InjectionUtil.getField(String::class.java, Link::class.java, `object`, "title") as String?)
        parcel.writeString(InjectionUtil.getField(String::class.java, Link::class.java, `object`, "url") as String?)
      }
    }

    @JvmStatic fun read(parcel: Parcel, parcelsSeen: IdentityCollection): Link {
      val identity: Int = parcel.readInt()

      if (parcelsSeen.containsKey(identity)) {
        // A known identity still marked reserved means its object is not finished, so reading
        // stops with ParcelerRuntimeException instead of returning it.
        if (parcelsSeen.isReserved(identity)) {
          throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
        } else {
          return parcelsSeen.get(identity) as Link
        }
      } else {
        val pReserved = parcelsSeen.reserve()
        val link = Link()
        parcelsSeen.put(pReserved, link)

        InjectionUtil.setField(Link::class.java, link, "title", parcel.readString())
        InjectionUtil.setField(Link::class.java, link, "url", parcel.readString())
        parcelsSeen.put(identity, link)
        return link
      }
    }
  }
}

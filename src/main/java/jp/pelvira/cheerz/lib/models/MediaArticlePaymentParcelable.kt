/*
 * Moves a MediaArticle.Payment across an Android Parcel. write emits an identity int, then
 * previewPeriod, paid, type, freePeriod and point. It encodes the boolean as an int and the enum
 * as its constant name. read reverses each encoding in the same order and fills a blank Payment
 * made by its private constructor, so changing either side alone shifts every later value.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `MediaArticle$Payment$$Parcelable`(private var payment: MediaArticle.Payment?) : Parcelable, ParcelWrapper<MediaArticle.Payment> {
    companion object {
        /**
         * Android rebuilds a standalone Payment wrapper through this, using a new
         * IdentityCollection.
         */
        @JvmField val CREATOR: Parcelable.Creator<`MediaArticle$Payment$$Parcelable`> =
                object : Parcelable.Creator<`MediaArticle$Payment$$Parcelable`> {
                    override fun createFromParcel(source: Parcel): `MediaArticle$Payment$$Parcelable` =
                            `MediaArticle$Payment$$Parcelable`(read(source, IdentityCollection()))
                    override fun newArray(size: Int): Array<`MediaArticle$Payment$$Parcelable`?> =
                            arrayOfNulls(size)
                }

        @JvmStatic
        fun write(input: MediaArticle.Payment?, outParcel: Parcel, flags: Int, identity: IdentityCollection) {
            // An instance already in this session, for example one Payment shared by several
            // articles, is written only as its id.
            val existingId = identity.getKey(input)
            if (existingId != -1) {
                outParcel.writeInt(existingId)
                return
            }

            val id = identity.put(input)
            outParcel.writeInt(id)
            // The order is previewPeriod, paid, type, freePeriod, point, unlike declaration order.
            outParcel.writeLong(InjectionUtil.getField(Long::class.java, MediaArticle.Payment::class.java, input, "previewPeriod"))
            // The boolean goes out as 1 for true and 0 for false.
            outParcel.writeInt(if (InjectionUtil.getField(Boolean::class.java, MediaArticle.Payment::class.java, input, "paid")) 1 else 0)
            val __type = InjectionUtil.getField(MediaArticle.PaymentType::class.java, MediaArticle.Payment::class.java, input, "type")
            // The enum is stored by name, and a null type is stored as a null string.
            outParcel.writeString(if (__type == null) null else __type.name)
            outParcel.writeLong(InjectionUtil.getField(Long::class.java, MediaArticle.Payment::class.java, input, "freePeriod"))
            outParcel.writeInt(InjectionUtil.getField(Int::class.java, MediaArticle.Payment::class.java, input, "point"))
        }

        @JvmStatic
        fun read(inParcel: Parcel, identity: IdentityCollection): MediaArticle.Payment? {
            // This id is either a back-reference or the id of a new Payment.
            val existingId = inParcel.readInt()
            if (identity.containsKey(existingId)) {
                // A reserved id means this Payment is still being filled in, so the read fails
                // rather than returning a partial object.
                if (identity.isReserved(existingId))
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                return identity.get(existingId) as MediaArticle.Payment?
            }

            // The placeholder values from the private constructor are replaced field by field
            // below.
            val newId = identity.reserve()
            val sup = InjectionUtil.callConstructor(MediaArticle.Payment::class.java, emptyArray<Class<out Any?>>(), emptyArray<Any?>())
            identity.put(newId, sup)
            val __previewPeriod = inParcel.readLong()
            InjectionUtil.setField(MediaArticle.Payment::class.java, sup, "previewPeriod", __previewPeriod)
            // Any int other than 1 reads as false.
            val __paid = inParcel.readInt() == 1
            InjectionUtil.setField(MediaArticle.Payment::class.java, sup, "paid", __paid)
            val ____type = inParcel.readString()
            // Enum valueOf throws IllegalArgumentException for an unknown name, so a renamed
            // PaymentType constant cannot read parcels that used the old name.
            val __type = if (____type == null) null else MediaArticle.PaymentType.valueOf(____type)
            InjectionUtil.setField(MediaArticle.Payment::class.java, sup, "type", __type)
            val __freePeriod = inParcel.readLong()
            InjectionUtil.setField(MediaArticle.Payment::class.java, sup, "freePeriod", __freePeriod)
            val __point = inParcel.readInt()
            InjectionUtil.setField(MediaArticle.Payment::class.java, sup, "point", __point)
            // Registers the built Payment under the parcel's id.
            identity.put(existingId, sup)
            return sup
        }
    }

    override fun describeContents() = 0

    override fun getParcel() = payment

    /**
     * Starts a fresh identity session for this top-level write.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = write(payment, out, flags, IdentityCollection())
}

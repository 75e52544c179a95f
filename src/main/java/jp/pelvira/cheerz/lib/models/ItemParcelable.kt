/*
 * Flattens an Item and everything it holds into a Parcel and rebuilds it, handing each nested
 * model to its own wrapper's static write or read with one shared IdentityCollection. write emits
 * the identity key and then the fields in a fixed sequence, and read walks that same sequence step
 * by step, so the two methods must change together. Nested models appear as their own records, and
 * lists as a size (-1 for null) followed by their elements. Nullable ints appear as a marker and
 * then the value, booleans as 1 or 0, and the status enum as its name. The wrapper class starts a
 * fresh identity map for each top-level write or read, which limits instance sharing to one
 * parcel.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Item$$Parcelable`(private val item: Item?) : Parcelable, ParcelWrapper<Item> {
    override fun getParcel(): Item? {
        return item
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A new identity map per call means references are only shared within this one parcel.
        write(item, parcel, flags, IdentityCollection())

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`Item$$Parcelable`> = object : Parcelable.Creator<`Item$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Item$$Parcelable` {
                return `Item$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Item$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }


        @JvmStatic
        fun write(item: Item?, parcel: Parcel, flags: Int, identity: IdentityCollection) {

            // An instance already written is referenced by its identity key only
            val parcelableId = identity.getKey(item)
            // -1 means this Item has not been written with this identity map yet; any other key is
            // written alone.
            if (parcelableId != -1) {
                parcel.writeInt(parcelableId)
            } else {
                val newKey = identity.put(item)
                // From here on the field order is the wire format, and read follows it from voice
                // through supported.
                parcel.writeInt(newKey)
                // Nested models are written inline through their wrappers, sharing identity so
                // that a model referenced from two places is written in full once.
                `Item$Voice$$Parcelable`.write(InjectionUtil.getField(Item.Voice::class.java, Item::class.java,
                        item, "voice"), parcel, flags, identity)

                // A null videos list is written as -1; otherwise its size goes first and each News
                // record follows.
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<Item.News>>(), Item::class.java, item, "videos") == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<Item.News>>(), Item::class.java, item, "videos").size);
                    for (`$item` in InjectionUtil.getField(InjectionUtil.GenericType<List<Item.News>>(), Item::class.java, item, "videos")) {
                        `Item$News$$Parcelable`.write(`$item`, parcel, flags, identity)
                    }
                }

                // type is a nullable Int: null writes -1 alone, and a value writes 1 and then the
                // value, so type 3 becomes 1, 3.
                if (InjectionUtil.getField(Int::class.javaObjectType, Item::class.java, item, "type") == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeInt(InjectionUtil.getField(Int::class.javaObjectType, Item::class.java, item, "type"));
                }

                parcel.writeInt(InjectionUtil.getField(Int::class.java, Item::class.java, item, "cheerCount"));
                // cover goes through the same Content writer and identity map as the contents list
                // below, so a cover that is also in contents is written once and read back as the
                // same object.
                `Item$Content$$Parcelable`.write(InjectionUtil.getField(Item.Content::class.java, Item::class.java, item, "cover"), parcel, flags, identity);
                parcel.writeLong(InjectionUtil.getField(Long::class.java, Item::class.java, item, "communityThreadId"));
                `Item$Streaming$$Parcelable`.write(InjectionUtil.getField(Item.Streaming::class.java, Item::class.java, item, "streaming"), parcel, flags, identity);
                parcel.writeInt(InjectionUtil.getField(Int::class.java, Item::class.java, item, "myCheerCount"));
                parcel.writeString(InjectionUtil.getField(String::class.java, Item::class.java, item, "blurUrl"));
                // Booleans are written as 1 or 0; read treats exactly 1 as true.
                parcel.writeInt(if (InjectionUtil.getField(Boolean::class.java, Item::class.java, item, "commented")) 1 else 0);
                parcel.writeLong(InjectionUtil.getField(Long::class.java, Item::class.java, item, "updatedAt"));
                `Item$Ad$$Parcelable`.write(InjectionUtil.getField(Item.Ad::class.java, Item::class.java, item, "ad"), parcel, flags, identity);
                parcel.writeString(InjectionUtil.getField(String::class.java, Item::class.java, item, "magazineTitle"));
                // permission uses the same marker-then-value scheme as type.
                if (InjectionUtil.getField(Int::class.javaObjectType, Item::class.java, item, "permission") == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeInt(InjectionUtil.getField(Int::class.javaObjectType, Item::class.java, item, "permission"));
                }

                // itemLabel, presentRank, poster and ecItem are each handed to their own wrapper,
                // with the same flags and identity map.
                `ItemLabel$$Parcelable`.write(InjectionUtil.getField(ItemLabel::class.java, Item::class.java, item, "itemLabel"), parcel, flags, identity);
                parcel.writeLong(InjectionUtil.getField(Long::class.java, Item::class.java, item, "itemId"));
                parcel.writeInt(if (InjectionUtil.getField(Boolean::class.java, Item::class.java, item, "supporterLimited")) 1 else 0);
                parcel.writeLong(InjectionUtil.getField(Long::class.java, Item::class.java, item, "postedAt"));
                // contents uses the same length prefix as videos, with each element written by the
                // Content writer.
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<Item.Content>>(), Item::class.java, item, "contents") == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<Item.Content>>(), Item::class.java, item, "contents").size);
                    for (content in InjectionUtil.getField(InjectionUtil.GenericType<List<Item.Content>>(), Item::class.java, item, "contents")) {
                        `Item$Content$$Parcelable`.write(content, parcel, flags, identity);
                    }
                }

                parcel.writeString(InjectionUtil.getField(String::class.java, Item::class.java, item, "shareUrl"));
                `Poster$PresentRanking$Holder$$Parcelable`.write(InjectionUtil.getField(Poster.PresentRanking.Holder::class.java, Item::class.java, item, "presentRank"), parcel, flags, identity);
                `Poster$$Parcelable`.write(InjectionUtil.getField(Poster::class.java, Item::class.java, item, "poster"), parcel, flags, identity);
                // newses is length-prefixed like videos, and its elements use the News writer.
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<Item.News>>(), Item::class.java, item, "newses") == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<Item.News>>(), Item::class.java, item, "newses").size);
                    for (`$item` in InjectionUtil.getField(InjectionUtil.GenericType<List<Item.News>>(), Item::class.java, item, "newses")) {
                        `Item$News$$Parcelable`.write(`$item`, parcel, flags, identity);
                    }
                }

                `EcItem$$Parcelable`.write(InjectionUtil.getField(EcItem::class.java, Item::class.java, item, "ecItem"), parcel, flags, identity);
                // status is written as its constant name, or as a null string when it is unset.
                val `$status` = InjectionUtil.getField(Item.Status::class.java, Item::class.java, item, "status");
                parcel.writeString(`$status`?.name);
                parcel.writeInt(if (InjectionUtil.getField(Boolean::class.java, Item::class.java, item, "supported")) 1 else 0);
                return;
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identity: IdentityCollection): Item? {
            // This first int is the identity key written ahead of every Item record.
            val `$parcelableId` = parcel.readInt();
            var item: Item?;
            if (identity.containsKey(`$parcelableId`)) {
                // A key that is known but still reserved is treated as an instance loop and aborts
                // the read.
                if (identity.isReserved(`$parcelableId`)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
                }

                // A known key means the whole Item was written earlier, so nothing else follows it
                // in the parcel and the stored instance is returned at once.
                item = identity.get(`$parcelableId`) as Item?
                return item;
            } else {
                // The key is reserved first so nested references to this instance can be detected
                val reservedKey = identity.reserve();
                // The Item is built with its no-argument constructor and then filled in by
                // setField, which sets each field by name.
                item = Item()
                identity.put(reservedKey, item);
                InjectionUtil.setField(Item::class.java, item, "voice", `Item$Voice$$Parcelable`.read(parcel, identity));
                // size is reused for all three list prefixes, and a negative value leaves the list
                // null.
                var size = parcel.readInt();
                var videos: ArrayList<Item.News?>? = null;
                if (size >= 0) {
                    videos = ArrayList(size);

                    for (`$i` in 0 until size) {
                        videos.add(`Item$News$$Parcelable`.read(parcel, identity));
                    }
                }

                InjectionUtil.setField(Item::class.java, item, "videos", videos);
                // The first readInt is the null marker and the second is the value: 1, 3 yields 3,
                // while -1 yields null and reads nothing more.
                val type = if (parcel.readInt() < 0) null else parcel.readInt();
                InjectionUtil.setField(Item::class.java, item, "type", type);
                InjectionUtil.setField(Item::class.java, item, "cheerCount", parcel.readInt());
                InjectionUtil.setField(Item::class.java, item, "cover", `Item$Content$$Parcelable`.read(parcel, identity));
                // lVal is reused for each long field, read at the same position where write put
                // it.
                var lVal = parcel.readLong()
                InjectionUtil.setField(Item::class.java, item, "communityThreadId", lVal);
                InjectionUtil.setField(Item::class.java, item, "streaming", `Item$Streaming$$Parcelable`.read(parcel, identity));
                InjectionUtil.setField(Item::class.java, item, "myCheerCount", parcel.readInt());
                InjectionUtil.setField(Item::class.java, item, "blurUrl", parcel.readString());

                // Only exactly 1 counts as true, which matches the 1 or 0 that write emits.
                val `$commented` = parcel.readInt() == 1

                InjectionUtil.setField(Item::class.java, item, "commented", `$commented`);
                lVal = parcel.readLong()
                InjectionUtil.setField(Item::class.java, item, "updatedAt", lVal);
                InjectionUtil.setField(Item::class.java, item, "ad", `Item$Ad$$Parcelable`.read(parcel, identity));
                InjectionUtil.setField(Item::class.java, item, "magazineTitle", parcel.readString());
                // permission is decoded with the same marker-then-value scheme as type.
                val permission = if (parcel.readInt() < 0) null else parcel.readInt();
                InjectionUtil.setField(Item::class.java, item, "permission", permission);
                InjectionUtil.setField(Item::class.java, item, "itemLabel", `ItemLabel$$Parcelable`.read(parcel, identity));
                lVal = parcel.readLong();
                InjectionUtil.setField(Item::class.java, item, "itemId", lVal);
                val supporterLimited = parcel.readInt() == 1;
                InjectionUtil.setField(Item::class.java, item, "supporterLimited", supporterLimited);
                lVal = parcel.readLong();
                InjectionUtil.setField(Item::class.java, item, "postedAt", lVal);
                // contents is read with the Content reader and the shared identity map, so a
                // content already read as cover resolves to that same object.
                size = parcel.readInt();
                val contents: ArrayList<Item.Content?>?
                if (size < 0) {
                    contents = null;
                } else {
                    contents = ArrayList(size);
                    for (`$i` in 0 until size) {
                        contents.add(`Item$Content$$Parcelable`.read(parcel, identity));
                    }
                }

                InjectionUtil.setField(Item::class.java, item, "contents", contents);
                val shareUrl = parcel.readString();
                InjectionUtil.setField(Item::class.java, item, "shareUrl", shareUrl);
                InjectionUtil.setField(Item::class.java, item, "presentRank", `Poster$PresentRanking$Holder$$Parcelable`.read(parcel, identity));
                InjectionUtil.setField(Item::class.java, item, "poster", `Poster$$Parcelable`.read(parcel, identity));
                // newses follows presentRank and poster, matching its position in write.
                size = parcel.readInt();
                val newses: ArrayList<Item.News?>?
                if (size < 0) {
                    newses = null;
                } else {
                    newses = ArrayList(size);
                    for (`$i` in 0 until size) {
                        newses.add(`Item$News$$Parcelable`.read(parcel, identity));
                    }
                }

                InjectionUtil.setField(Item::class.java, item, "newses", newses);
                InjectionUtil.setField(Item::class.java, item, "ecItem", `EcItem$$Parcelable`.read(parcel, identity));
                val `$status`: Any?;
                // A null name maps to a null status, and a name that matches no Item.Status
                // constant makes Enum.valueOf throw IllegalArgumentException.
                val statusName = parcel.readString();
                `$status` = if (statusName != null) java.lang.Enum.valueOf(Item.Status::class.java, statusName) else null;
                InjectionUtil.setField(Item::class.java, item, "status", `$status`);
                val `$supported` = parcel.readInt() == 1;
                InjectionUtil.setField(Item::class.java, item, "supported", `$supported`);
                // The parcel's key is bound to the finished Item only after all its fields,
                // including the nested records, have been read.
                identity.put(`$parcelableId`, item);
                return item;
            }
        }
    }
}

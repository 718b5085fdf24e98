/*
 * Writes and reads parcel data as a series of keyed field records on one shared Parcel. Each
 * record starts with a length word and a key word. writeField leaves a zero in place of the
 * length, and closeField later writes the real length once the payload is in. readField jumps from
 * record to record using those lengths until it finds the requested key. The value methods map
 * directly onto Parcel calls, with booleans stored as ints and byte arrays given an explicit
 * length.
 */
package parcel;

import collection.KeyedCache;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public class ParcelVersionedParcel extends ParcelBase {
    /**
     * Offset where reading stops; the one-argument constructor uses the parcel's data size.
     */
    public final int endPos;
    /**
     * Indentation text; each sub-parcel adds two spaces to it.
     */
    public final String prefix;
    public final Parcel parcel;
    public final int startPos;
    /**
     * Maps a field key to the offset of its length placeholder, so closeField knows where to write
     * the length back.
     */
    public final SparseIntArray positions;
    /**
     * Key of the last record header read; -1 until readField has read one.
     */
    public int readKey;
    /**
     * Start of the next record readField will look at.
     */
    public int readOffset;
    /**
     * Key of the field being written, or -1 before the first writeField.
     */
    public int currentKey;

    public ParcelVersionedParcel(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new KeyedCache<>(), new KeyedCache<>(), new KeyedCache<>());
    }

    public ParcelVersionedParcel(Parcel parcel, int offset, int size, String str, KeyedCache<String, Method> readCache, KeyedCache<String, Method> writeCache, KeyedCache<String, Class> classCache) {
        super(readCache, writeCache, classCache);
        positions = new SparseIntArray();
        currentKey = -1;
        readOffset = 0;
        readKey = -1;
        this.parcel = parcel;
        startPos = offset;
        endPos = size;
        readOffset = startPos;
        prefix = str;
    }

    @Override
    public boolean readField(int fieldId) {
        // Layout of a record at offset p: the length at p, the key at p+4, then the payload. The
        // length covers all three, so readOffset plus that length is the start of the next record.
        while (readOffset < endPos) {
            if (readKey == fieldId) {
                return true;
            } else if (String.valueOf(readKey).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            } else {
                parcel.setDataPosition(readOffset);
                readOffset += parcel.readInt();
                readKey = parcel.readInt();
            }
        }
        return readKey == fieldId;
    }

    @Override
    public void writeField(int fieldId) {
        // Writing the previous field's length first lets callers open fields one after another
        // without closing each one themselves.
        closeField();
        currentKey = fieldId;
        positions.put(currentKey, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(currentKey);
    }

    @Override
    public void closeField() {
        int mark = currentKey;
        if (mark >= 0) {
            int currentPosition = positions.get(mark);
            int d = parcel.dataPosition();
            parcel.setDataPosition(currentPosition);
            // Example: a field with key 3 and a single int payload starts at offset 100. At close
            // the position is 112, so the length word becomes 12, covering the length, the key and
            // the int.
            parcel.writeInt(d - currentPosition);
            // Returns to the end of the data so that the next write goes after the payload.
            parcel.setDataPosition(d);
        }
    }

    @Override
    public ParcelBase createSubParcel() {
        // The sub-parcel starts at the current position and shares this parcel and its caches. It
        // ends at the end of the current field, or at this parcel's own end if no field has been
        // skipped over yet.
        ParcelVersionedParcel p = new ParcelVersionedParcel(parcel, parcel.dataPosition(), readOffset == startPos ? endPos : readOffset, prefix + "  ", readMethods, writeMethods, readClasses);
        return p;
    }

    @Override
    public boolean readBoolean() {
        // Any nonzero word reads as true, which matches the 1/0 that writeBoolean stores.
        return parcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        int length = parcel.readInt();
        // A length of -1 is the marker that writeByteArray writes for null.
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        // Parcelable classes are looked up through the class loader that loaded this class.
        return parcel.readParcelable(ParcelVersionedParcel.class.getClassLoader());
    }

    @Override
    public void writeBoolean(boolean val) {
        parcel.writeInt(val ? 1 : 0);
    }

    @Override
    public void writeByteArray(byte[] b) {
        if (b != null) {
            parcel.writeInt(b.length);
            parcel.writeByteArray(b);
        } else {
            // -1 in place of a length records a null array, and readByteArray turns it back into
            // null.
            parcel.writeInt(-1);
        }
    }

    @Override
    public void writeInt(int val) {
        parcel.writeInt(val);
    }

    @Override
    public void writeString(String val) {
        parcel.writeString(val);
    }

    @Override
    public void writeCharSequence(CharSequence val) {
        TextUtils.writeToParcel(val, parcel, 0);
    }

    @Override
    public void writeParcelable(Parcelable s) {
        parcel.writeParcelable(s, 0);
    }
}

/*
 * Walks and writes size-prefixed blocks in a Parcel, each headed by an int size then an int tag or
 * key. seekTag reads headers forward within start..limit; beginSection back-fills the previous
 * section's size before writing a new header.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelWriter extends ParcelWriterBase {
    public final Parcel parcel;
    public int position;
    public final int start;
    public final int limit;
    public final String prefix;
    public final SparseIntArray positions;
    public int lastKey;
    public int lastTag;

    public ParcelWriter(Parcel parcel) {
        // The root writer spans from the parcel's current position to its data size.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new Bucket(), new Bucket(), new Bucket());
    }

    @Override
    public final ParcelWriter nested() {
        var p = parcel;
        int newStart = p.dataPosition();
        // The child ends at position once seekTag has advanced, otherwise at limit.
        int end = position == start ? limit : position;
        return new ParcelWriter(p, newStart, end, prefix + "  ", first, second, third);
    }

    @Override
    public final boolean seekTag(int targetTag) {
        while (position < limit) {
            int current = lastTag;
            // Stops on the target tag, or returns false once the current tag sorts after it as
            // decimal text, e.g. "10" sorts before "9".
            if (current == targetTag) {
                return true;
            } else if (String.valueOf(current).compareTo(String.valueOf(targetTag)) > 0) {
                return false;
            }
            int pos = position;
            var p = parcel;
            p.setDataPosition(pos);
            int blockSize = p.readInt();
            lastTag = p.readInt();
            position += blockSize;
        }
        return lastTag == targetTag;
    }

    @Override
    public final void beginSection(int key) {
        int prev = lastKey;
        var map = positions;
        var p = parcel;
        if (prev >= 0) {
            int offset = map.get(prev);
            int cur = p.dataPosition();
            // Patches the previous header: with the header at 100 and the current position at 140,
            // it writes size 40.
            p.setDataPosition(offset);
            p.writeInt(cur - offset);
            p.setDataPosition(cur);
        }
        lastKey = key;
        map.put(key, p.dataPosition());
        // Size placeholder 0, filled in when the next section begins.
        p.writeInt(0);
        p.writeInt(key);
    }

    public ParcelWriter(Parcel p, int start, int end, String prefix, Bucket first, Bucket second, Bucket third) {
        super(first, second, third);
        this.parcel = p;
        this.start = start;
        this.limit = end;
        this.position = start;
        this.prefix = prefix;
        this.positions = new SparseIntArray();
        this.lastKey = -1;
        this.lastTag = -1;
    }
}

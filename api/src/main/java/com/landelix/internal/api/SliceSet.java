package com.landelix.internal.api;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Slices by their second; a slice added for a second already held is merged into it.
 */
public class SliceSet {
    /**
     * TreeMap keeps seconds ascending, so values returns slices oldest first.
     */
    private final Map<Long, Slice> slices = new TreeMap<Long, Slice>();

    public void add(Slice slice) {
        Slice held = slices.get(slice.getTime().getTime());
        if (held == null) {
            slices.put(slice.getTime().getTime(), slice);
        } else {
            // The first slice for a second is kept and later ones fold into it, so a caller's
            // slice object may change after it is added.
            held.merge(slice);
        }
    }

    public Collection<Slice> values() {
        return slices.values();
    }

    public void clear() {
        slices.clear();
    }
}

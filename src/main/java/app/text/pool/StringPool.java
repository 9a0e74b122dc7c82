/*
 * Returns a shared String for a character range by caching one string per slot in a fixed table,
 * so repeated equal ranges reuse the same instance; a range that lands on an occupied slot with
 * different text replaces the previous occupant.
 */
package app.text.pool;

/**
 * Small hash cache that hands back a shared String for an equal character range.
 */
final class StringPool {

    private final String[] buckets = new String[512];

    public String intern(char[] buffer, int start, int length) {

        int h = 0;
        for (int i = start; i < start + length; i++) {
            h = h * 31 + buffer[i];
        }
        h ^= (h >>> 20) ^ (h >>> 12);
        h = h ^ (h >>> 7) ^ (h >>> 4);
        // The table size 512 is a power of two, so masking with 511 keeps the index within 0..511
        // even when the mixed hash is negative.
        int pos = h & (buckets.length - 1);
        String str = buckets[pos];
        if (str != null && str.length() == length) {
            for (int i = 0; i < length; i++) {
                if (str.charAt(i) != buffer[start + i]) {
                    str = new String(buffer, start, length);
                    buckets[pos] = str;
                    return str;
                }
            }
        } else {
            str = new String(buffer, start, length);
            buckets[pos] = str;
        }
        return str;
    }

}

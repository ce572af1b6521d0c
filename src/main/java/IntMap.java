/**
 * Maps int keys to objects using a bucket count fixed at construction. Each bucket is a pair of
 * parallel arrays, with a key and its value at the same index. hashBucket picks the bucket and
 * indexOf scans it linearly. put either overwrites the value of an existing key or grows that
 * bucket's arrays by one. get returns null both for a missing key and for a key stored with a null
 * value.
 */
public final class IntMap {

    int[][] keys;
    Object[][] values;

    public IntMap(int size) {
        // Each bucket's arrays start as null and are created by the first put that lands in that
        // bucket.
        keys = new int[size][];
        values = new Object[size][];
    }

    public final Object get(int key) {
        if (keys == null || values == null) {
            keys = new int[0][];
            values = new Object[0][];
        }

        int bucket = hashBucket(key);
        int pos = indexOf(bucket, key);
        // indexOf returns -1 both for an absent key and for a bucket that was never created.
        if (pos < 0) {
            return null;
        }

        return values[bucket][pos];
    }

    public final void put(int key, Object value) {
        if (keys == null || values == null) {
            keys = new int[0][];
            values = new Object[0][];
        }

        int bucket = hashBucket(key);
        int pos = indexOf(bucket, key);
        // An existing key keeps its position and only its value is replaced, so a bucket never
        // holds the same key twice.
        if (pos != -1) {
            values[bucket][pos] = value;
            return;
        }

        if (keys[bucket] == null) {
            // The first entry in a bucket creates one-element key and value arrays.
            keys[bucket] = new int[1];
            keys[bucket][0] = key;
            values[bucket] = new Object[1];
            values[bucket][0] = value;
        } else {
            boolean updated = false;

            for (int i = 0; i < keys[bucket].length; ++i) {
                if (keys[bucket][i] == key) {
                    values[bucket][i] = value;
                    updated = true;
                    break;
                }
            }

            if (!updated) {
                // Each new key copies the whole bucket into arrays one slot longer and goes at the
                // end, so keys stay in insertion order within a bucket.
                int[] newKeys = new int[keys[bucket].length + 1];
                Object[] newValues = new Object[values[bucket].length + 1];

                for (int i = 0; i < keys[bucket].length; ++i) {
                    newKeys[i] = keys[bucket][i];
                    newValues[i] = values[bucket][i];
                }

                newKeys[newKeys.length - 1] = key;
                newValues[newValues.length - 1] = value;
                keys[bucket] = newKeys;
                values[bucket] = newValues;
            }
        }
    }

    private int indexOf(int bucket, int key) {
        int index = -1;
        if (keys[bucket] != null) {
            for (int i = 0; i < keys[bucket].length; ++i) {
                if (keys[bucket][i] == key) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }


    // mixes the key bits and maps the result onto a bucket
    private int hashBucket(int key) {
        int hash = key;
        hash -= 0x61FF50A3;
        hash *= -0x61FF50A3;
        hash -= 0x61FF50A3;
        hash *= -0x61FF50A3;
        hash -= 0x61FF50A3;
        hash += key;
        hash *= -0x61FF50A3;
        hash -= 0x61FF50A3;
        hash = (hash ^ hash >> 10) * -0x61FF50A3 - 0x61FF50A3;
        // The unsigned shift leaves a value from 0 to 65535, so the remainder is never negative
        // and always indexes an existing bucket.
        return (hash >>> 16) % keys.length;
    }
}

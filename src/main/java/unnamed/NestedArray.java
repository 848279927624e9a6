/*
 * Fixed-shape multi-dimensional array built from a list of sizes: each level above the last is a
 * NestedArray, and the last level holds new Command(0) leaves. getAt and set walk the levels with
 * one index per dimension, while get and size work on the top level only.
 */
package unnamed;

// A nested array wrapper that supports multi-dimensional indexing.
public class NestedArray extends Value {
    byte dims = 0;
    private Value[] items;

    public NestedArray(int[] sizes) {
        build(sizes);
    }

    // Builds an array structure with the given dimension sizes
    private void build(int[] sizes) {
        dims = (byte)sizes.length;
        // sizes must be non-empty, since sizes[0] throws on an empty array. Example: {2, 3} builds
        // two sub-arrays of three leaves each.
        int count = sizes[0];
        if(dims > 1) {
            int[] subSizes = new int[dims - 1];
            System.arraycopy(sizes, 1, subSizes, 0, dims - 1);
            items = new NestedArray[count];

            for(int i = 0; i < items.length; ++i) {
                items[i] = new NestedArray(subSizes);
            }
        } else {
            items = new Value[count];

            for(int i = 0; i < count; ++i) {
                items[i] = new Command(0);
            }
        }
    }

    // Retrieves an element by traversing the multi-dimensional array indices
    public Object getAt(int[] idx) {
        NestedArray arr = this;
        for(int i = 0; i < idx.length; ++i) {
            if(arr.dims == 1) {
                // Reaching the last level returns the leaf; fewer indices than dims return the
                // sub-array reached instead.
                return arr.items[idx[i]];
            }
            arr = (NestedArray)arr.items[idx[i]];
        }

        return arr;
    }

    public Object get(int idx) {
        return this.items[idx];
    }

    public int size() {
        return this.items.length;
    }

    // Sets a value at the given multi-dimensional array indices
    public void set(int[] idx, Object value) {
        NestedArray arr = this;
        for(int i = 0; i < idx.length; ++i) {
            if(arr.dims == 1) {
                arr.items[idx[i]] = (Value)value;
            } else {
                arr = (NestedArray)arr.items[idx[i]];
            }
        }
    }

    public String toText() {
        // Gives "Array[3]" for three top-level items.
        return new StringBuffer().append("Array[").append(this.items == null ? "" : new StringBuffer().append(this.items.length).append("]").toString()).toString();
    }
}

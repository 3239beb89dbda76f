/*
 * Growable array list of objects, used like a small Vector. add skips nulls and grows the backing
 * array by doubling. get returns null for a bad index, while set and remove throw. clear shrinks
 * the capacity back to 10.
 */
package unnamed;

public final class ObjectList {
    private Object[] elements;
    public int size;
    public int modCount = -1;

    public ObjectList() {
        this(10);
    }

    public ObjectList(int initialCapacity) {
        this.elements = new Object[initialCapacity];
    }

    public final void add(Object element) {
        // A null argument is dropped without error, so size grows only for non-null adds; set can
        // still store null.
        if(element == null) {
        } else {
            this.ensureCapacity(this.size + 1);
            this.elements[this.size++] = element;
        }
    }

    private void ensureCapacity(int minCapacity) {
        int capacity = this.elements.length;
        if(minCapacity > capacity) {
            Object[] oldElements = this.elements;
            // Doubling example: capacity 10 with 11 needed becomes 20. A list built with capacity
            // 0 doubles to 0, so minCapacity is used instead.
            if((capacity = capacity * 2) < minCapacity) {
                capacity = minCapacity;
            }

            this.elements = new Object[capacity];
            System.arraycopy(oldElements, 0, this.elements, 0, this.size);
        }
    }

    public final void set(Object element, int index) {
        // Only the upper bound is checked here; a negative index still throws from the array
        // access itself.
        if(index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(String.valueOf(index) + " >= " + this.size);
        } else {
            this.elements[index] = element;
        }
    }

    public final void remove(int index) {
        if(index >= 0 && index < this.size) {
            // Example: size 5, remove(1) gives moved = 3, so slots 2 to 4 shift down to 1 to 3 and
            // slot 4 is nulled.
            int moved = this.size - 1 - index;
            System.arraycopy(this.elements, index + 1, this.elements, index, moved);
            this.elements[--this.size] = null;
        } else {
            throw new ArrayIndexOutOfBoundsException(String.valueOf(index) + " index <> " + this.size);
        }
    }

    public final void clear() {
        for(int i = 0; i < this.elements.length; ++i) {
            this.elements[i] = null;
        }

        // Capacity returns to 10 however far the list had grown.
        this.elements = new Object[10];
        System.gc();
        this.size = 0;
    }

    public final Object get(int index) {
        return index >= 0 && index < this.size?this.elements[index]:null;
    }

    public final void toArray(Object[] target) {
        // target must hold at least size elements, or arraycopy throws.
        System.arraycopy(this.elements, 0, target, 0, this.size);
    }

    public final void setSize(int newSize) {
        // Shrinking nulls the dropped slots. Growing leaves the new slots null, so get returns
        // null for them until set fills them.
        if(newSize <= this.size) {
            for(int i = newSize; i < this.size; ++i) {
                this.elements[i] = null;
            }
        } else {
            this.ensureCapacity(newSize);
        }

        this.size = newSize;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }
}

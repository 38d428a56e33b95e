/*
 * Keeps the most recent elements up to a fixed capacity and overwrites the oldest when full; get
 * reads by logical index, where 0 is the oldest.
 */
package app.io;

public class RingBuffer<T> {
    private final Object[] buffer;
    private final int capacity;
    /**
     * head is the slot last written and start the slot of the oldest element; head starts at -1 so
     * the first add writes slot 0.
     */
    private int head=-1, start, count;

    public RingBuffer(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Capacity must be greater than 0");
        }
        this.buffer = new Object[capacity];
        this.capacity = capacity;
    }

    private int physicalIndex(int logicalIndex) {
        // Wrapping by count works because start only moves once count equals capacity. For
        // example, with capacity 3, after adding a, b, c and d, start is 1 and index 2 maps to 3 -
        // 3 = 0, which holds d.
        return (logicalIndex + start >= count)
                ? (logicalIndex + start) - count
                : logicalIndex + start;
    }

    private boolean isFull() {
        return count == capacity;
    }

    public void add(T element) {
        if(++head==capacity)
            head=0;
        if (isFull())
            start++;
        if (start == capacity)
            start = 0;
        buffer[head]=element;
        if (count < capacity)
            count++;
    }

    @SuppressWarnings("unchecked")
    public T getOldest() {
        return (T) buffer[physicalIndex(0)];
    }

    @SuppressWarnings("unchecked")
    public T get(int logicalIndex) {
        return (T) buffer[physicalIndex(logicalIndex)];
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public int size() {
        return count;
    }
}

/*
 * Keeps ints in a plain array that grows on demand, with size counting the used prefix of data.
 * Both fields are public, so callers may read or write the array and the count directly. Any
 * growth at least doubles the array.
 */
package com.dralera.android.gesture;

import java.util.Arrays;

/**
* A minimal "growable" typed list-of-int implementation which does not perform boxing. Note that this class performs minimal
* error checking.
*/
public final class IntList {
  public int[] data;
  public int size;
  
  public IntList(int initialCapacity) {
    data = new int[initialCapacity];
    size = 0;
  }
  
  private void ensureCapacity(int capacity) {
    int dataLength = data.length;
    // The array grows only when it is too short, to the larger of the request and twice its
    // length: length 4 needing 5 becomes 8, but needing 20 becomes 20.
    int newCap = (dataLength < capacity) ? Math.max(capacity, dataLength * 2) : 0;
    if (newCap > 0) {
      data = Arrays.copyOf(data, newCap);
    }
  }
  
  public final int get(int index) {
    // Only the upper bound is checked here; a negative index reaches the array access, and the
    // array itself throws.
    if (index >= size) {
      throw new ArrayIndexOutOfBoundsException("length=" + size + "; index=" + index);
    }
    return data[index];
  }
  
  public final void set(int index, int value) {
    if (index < size) {
      data[index] = value;
    } else {
      // Writing past the end extends the list. For example, set(5, v) on size 2 sets size to 5,
      // add stores v at 5 and size becomes 6. Slots 2 to 4 keep whatever the array already held.
      size = index;
      add(value);
    }
  }
  
  public final void appendRange(IntList sourceValues, int sourceIndex, int arrayLength) {
    if (arrayLength == 0) {
      return;
    } 
    
    int newSize = size + arrayLength;
    ensureCapacity(newSize);
    System.arraycopy(sourceValues.data, sourceIndex, this.data, size, arrayLength);
    size = newSize;
  }
  
  public final void add(int value) {
    ensureCapacity(size + 1);
    data[size] = value;
    size++;
  }
  
  public final void setSize(int size) {
    // Shrinking only lowers the count; values past the new size stay in the array.
    ensureCapacity(size);
    this.size = size;
  }
  
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < size; i++) {
      if (i != 0) {
        sb.append(",");
      }
      sb.append(data[i]);
    }
    return "[" + sb + "]";
  }
}

/*
 * Maps wheel positions to labels and values, and values back to positions.
 */
package com.evrelin.util.wheelview;

public interface WheelAdapter {
    int getItemsCount();
    String getItem(int index);
    int getValue(int index);
    int getIndex(int value);
    int getMaximumLength();
}

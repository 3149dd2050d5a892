/*
 * Presents the inclusive integer range start..end as wheel items, each formatted with a
 * String.format pattern; for example, 1..12 with "%02d月" gives "03月" at position 2.
 */
package com.evrelin.util.wheelview;

public class NumberWheelAdapter implements WheelAdapter {

    private int start;
    private int end;
    private int itemCount;
    private String format;

    @Override
    public int getItemsCount() {
        return itemCount;
    }

    @Override
    public String getItem(int index) {
        return String.format(format,start+index);
    }

    @Override
    public int getValue(int index) {
        return start + index;
    }

    @Override
    public int getIndex(int value) {
        // Out-of-range values clamp to an end: for 1..12, getIndex(13) is 11 and getIndex(0) is 0.
        int index = value - start;
        if(index >= itemCount)
            index = itemCount -1;

        if(index < 0)
            index = 0;
        return index;
    }

    @Override
    public int getMaximumLength() {
        return String.valueOf(end).length();
    }

    public NumberWheelAdapter(int start,int end,String format) {
        this.start = start;
        this.end = end;
        this.itemCount = end - start + 1;
        this.format = format;
    }
}

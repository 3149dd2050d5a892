/*
 * Adapts a list of strings to a wheel, with each position serving as its own value. The list
 * reference is kept and its size is fixed at construction; a null list counts as zero items.
 */
package com.evrelin.util.wheelview;

import java.util.List;

public class TextWheelAdapter implements WheelAdapter {

    private List<String> textContents;
    private int itemCount;
    private String defaultContent;

    @Override
    public int getItemsCount() {
        return itemCount;
    }

    @Override
    public String getItem(int index) {
        return textContents.get(index);
    }

    @Override
    public int getValue(int index) {
        return index;
    }

    @Override
    public int getIndex(int value) {
        // Integer lookup always gives position 0; TextPicker uses getIndex(String) instead.
        return 0;
    }

    @Override
    public int getMaximumLength() {
        return 0;
    }

    /**
     * Returns the first position whose text equals the argument, or 0 when the text is null or
     * absent.
     */
    public int getIndex(String text) {
        if(text == null)
            return 0;
        if(textContents != null){
            for(int i=0; i<textContents.size(); i++){
                if(text.equals(textContents.get(i))){
                    return i;
                }
            }
        }
        return 0;
    }

    public TextWheelAdapter(List<String> textContents,String defaultContent) {
        this.textContents = textContents;
        this.defaultContent = defaultContent;
        if( textContents != null){
            itemCount = textContents.size();
        }else{
            itemCount = 0;
        }
    }
}

/*
 * Shows a bottom popup with one wheel of text choices and reports the confirmed text. Construction
 * dims the activity window, fills the wheel from the list, selects the default entry and shows the
 * popup at once. onChanged keeps selectText in step with the wheel, onDismiss restores the
 * window's alpha, and confirm hands selectText to the callback.
 */
package com.evrelin.util.wheelview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import evrelin.talkback.R;

public class TextPicker extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener, Wheel.OnWheelChangedListener {
    private static final String TAG = "TextPicker";
    private Activity activity;
    private Wheel textWheel;
    private String selectText;
    private TextPicker.OnButtonClick onButtonClick;

    /*
    * 创建TextPicker
    * */
    public static TextPicker createPicker(Activity context, View rootView, String[] textActions,
                                          String defaultAction, TextPicker.OnButtonClick onButtonClick) {
        // Copies the array into a list and logs each entry; a null array gives an empty list.
        List<String> listTextActions = new ArrayList<String>();
        if(textActions != null){
            for(String action : textActions){
                listTextActions.add(action);
                Log.d(TAG,"text:"+action);
            }
        }
        return new TextPicker(context, rootView, listTextActions,defaultAction,onButtonClick);
    }


    public TextPicker(Activity context, View rootView, List<String> textActions,
                                String defaultAction,TextPicker.OnButtonClick onButtonClick) {
        this.activity = context;
        // Window alpha drops to 0.5 while the popup shows; onDismiss sets it back to 1.0.
        WindowManager.LayoutParams params = context.getWindow().getAttributes();
        params.alpha = 0.5f;
        context.getWindow().setAttributes(params);

        this.onButtonClick = onButtonClick;
        setOnDismissListener(this);

        setAnimationStyle(R.style.pop_bottom_anim_style);

        View pop = View.inflate(context,R.layout.text_picker,null);
        textWheel = (Wheel) pop.findViewById(R.id.text_wheel);

        pop.findViewById(R.id.cancel_button).setOnClickListener(this);
        pop.findViewById(R.id.confirm_button).setOnClickListener(this);

        textWheel.setAdapter(new TextWheelAdapter(textActions,defaultAction));
        textWheel.setOnWheelChangedListener(this);
        // textActions must not be null here; with an empty list no position is set and selectText
        // stays null, so confirm passes null.
        if (!textActions.isEmpty()) {
            // A default that is null or not in the list selects the first entry.
            textWheel.setCurrentItem(((TextWheelAdapter)textWheel.getAdapter()).getIndex(defaultAction));
            // Read here because setCurrentItem fires no event when the position stays 0, so
            // onChanged would not set selectText.
            selectText = textWheel.getAdapter().getItem(textWheel.getCurrentItem());
        }

        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(pop);
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        update();
    }

    public interface OnButtonClick {
        void onConfirm(String text);
        void onCancel();
    }

    @Override
    public void onChanged(Wheel wheel, int oldValue, int newValue, boolean fromUser) {
        if (wheel == textWheel) {
            // Reads the wheel's current position rather than newValue; the two agree, since Wheel
            // updates its position before it notifies.
            selectText = textWheel.getAdapter().getItem(textWheel.getCurrentItem());
        }
    }

    @Override
    public void onDismiss() {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1.0f;
        activity.getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancel_button){
            if(onButtonClick != null)
                onButtonClick.onCancel();
        }
        else if(v.getId() == R.id.confirm_button){
            if(onButtonClick  != null){
                onButtonClick.onConfirm(selectText);
            }
        }
    }
}

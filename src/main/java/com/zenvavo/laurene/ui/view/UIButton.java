/*
 * Stores a key's numeric code in the view tag.
 */
package com.zenvavo.laurene.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A keypad button. Its key code is the view's tag, given as android:tag in the layout or set
 * with setKeyCode.
 */
public class UIButton extends AppCompatButton {
    public UIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getKeyCode() {
        // String.valueOf accepts both the text tag from XML and the Integer set by setKeyCode; a
        // missing or non-numeric tag throws NumberFormatException.
        return Integer.parseInt(String.valueOf(getTag()));
    }

    public void setKeyCode(int keyCode) {
        setTag(keyCode);
    }
}

/*
 * Marks keypad keys as a distinct type, so MainActivity's recursive key scan can tell them from
 * other buttons.
 */
package com.zenvavo.laurene.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A key of the main keypad; the main activity maps each one by its view id.
 */
public class CalculatorKeyButton extends UIButton {
    public CalculatorKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

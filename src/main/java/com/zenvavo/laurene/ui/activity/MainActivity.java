/*
 * Builds the main calculator screen and wires its input. Gestures on the display and taps on the
 * keypad buttons feed listeners and fields held by BaseMainActivity, which onCreate fills before
 * the first updateCalculator call sets which key groups are visible. Keys found anywhere in the
 * keypad layout are registered in _buttonMap by view id.
 */
package com.zenvavo.laurene.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.data.UnitModel;
import com.zenvavo.laurene.ui.view.CalculatorKeyButton;
import com.zenvavo.laurene.ui.view.ScreenView;

/**
 * The calculator's main screen: the display, the keypad and the drawer menu.
 */
public class MainActivity extends BaseMainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // _screenView must be assigned here before setTouchEvent is called on it and before
        // copyDisplay can mark it.
        _drawer = findViewById(R.id.drawer_layout);
        _screenView = findViewById(R.id.screen);
        _screenView.setTouchEvent(new ScreenView.TouchEvent() {
            @Override
            public void leftSwipe() {

            }

            @Override
            public void rightSwipe() {
                // A right swipe and a double tap both delete like the backspace key.
                pressedBackspace();
            }

            @Override
            public void doubleTap() {
                pressedBackspace();
            }

            @Override
            public void longPress() {
                copyDisplay();
            }
        });

        // Registration walks the whole keypad tree once, starting from its root group.
        addKeys(findViewById(R.id.keypad));

        resetPreferencesIfNeeded();
        updateCalculator();
    }

    /**
     * Shows the keys the settings enable: the fast fraction keys in FastFractionsMode, the trig
     * keys in the trig model.
     */
    @Override
    protected void updateCalculator() {
        boolean isFastFractionsMode = Settings.getInstance().isFastFractionsMode(this);
        findViewById(R.id.fast_fraction_keys).setVisibility(isFastFractionsMode ? View.VISIBLE : View.GONE);
        // The trig key group is shown only while the core reports model 2; any other model hides
        // it with GONE, so it takes no layout space.
        findViewById(R.id.trig_keys).setVisibility(CalcCore.getModel() == 2 ? View.VISIBLE : View.GONE);
    }

    // Maps every key of the keypad by its id and gives it the key listeners.
    private void addKeys(ViewGroup group) {
        // Recurses into nested groups, so a key inside a row inside the keypad is still found;
        // views that are neither keys nor groups are skipped.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CalculatorKeyButton) {
                child.setOnClickListener(_clickListener);
                child.setOnLongClickListener(_longClickListener);
                child.setOnTouchListener(_touchListener);
                _buttonMap.put(child.getId(), (CalculatorKeyButton) child);
            } else if (child instanceof ViewGroup) {
                addKeys((ViewGroup) child);
            }
        }
    }

    // Copies the shown value to the clipboard; the display is marked until the next key.
    private void copyDisplay() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // A fresh UnitModel reads the current display value from the core, formatted with single
        // spaces; the app name is the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), new UnitModel().numberWithUnitString(1)));
        _screenView.setIsCopying(true);
    }
}

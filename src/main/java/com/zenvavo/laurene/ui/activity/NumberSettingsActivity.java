/*
 * Edits one calculator preference, named by the "KEY" intent extra, through an on-screen keypad
 * whose buttons feed key codes into CalcCore. onCreate builds a CCPref for that key, which loads
 * the preference into the core. Its view value then picks which unit buttons are relabelled,
 * recoded or hidden. The click listener turns each button's code into CalcCore calls, remapping
 * negative codes to a Conv prefix or a stack-unit change, and the screen view redraws after each
 * one. Done sends Equals and then asks CCPref.Write to store the result, either finishing with
 * RESULT_OK or showing an error dialog and staying open.
 */
package com.zenvavo.laurene.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.ui.view.ScreenView;
import com.zenvavo.laurene.ui.view.UIButton;

public class NumberSettingsActivity extends BaseNumberSettingsActivity {
    /**
     * Display view for the core's entry; it is invalidated after every key press, gesture or
     * dialog dismissal so it redraws the core's current state.
     */
    ScreenView screen;
    /**
     * Preference name taken from the intent in onCreate and used again by pressedDone when writing
     * the result.
     */
    String key;

    /**
     * Sends the backspace key code defined in resources, not a CalcCore constant, and redraws;
     * right swipe and double tap on the screen both route here.
     */
    private void pressedBackspace() {
        CalcCore.KeyPress(this.getResources().getInteger(R.integer.calculator_key_backspace), false);

        this.screen.invalidate();
    }
    /**
     * Touch listener, set beside the click listener, that vibrates for 60 ms on ACTION_DOWN only,
     * and only when the HapticFeedback preference is true (default false).
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                if (sharedPref.getBoolean("HapticFeedback", false)) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(60);
                    Log.v("haptic", "onTouch");
                }
            }
            // Returning false leaves the touch unconsumed, so the button still receives the click
            // and clickListener runs.
            return false;
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every view wired to this listener is a UIButton, so the cast holds; the key code
            // comes from the layout or from setKeyCode in onCreate.
            int keyCode = ((UIButton) v).getKeyCode();
            boolean useShift = false;
            boolean useAction = true;
            // Any negative code means no key press by default; only -7 and -9 below switch the
            // action back on, and codes not listed fall through to updateDisplay.
            if (keyCode<0)
                useAction=false;
            switch (keyCode) {
                // -7 and -9 become Conv followed by 7 or 9. For example, "cm" sends Conv and then
                // 7.
                case -7:
                    keyCode = 7;
                    useShift = true;
                    useAction = true;
                    break;
                case -9:
                    keyCode = 9;
                    useShift = true;
                    useAction = true;
                    break;
                // Codes -30 to -34 set the stack unit directly instead of sending a key, -30 to
                // 100 through -34 to 104, with -31 giving 101.
                case -31:
                    useAction=false;
                    CalcCore.setStackUnit(101);
                   break;
                case -30:
                    CalcCore.setStackUnit(100);
                    useAction=false;
                    break;
                case -32:
                    CalcCore.setStackUnit(102);
                    useAction=false;
                    break;
                case -33:
                    CalcCore.setStackUnit(103);
                    useAction=false;
                    break;
                case -34:
                   CalcCore.setStackUnit(104);
                    useAction=false;
                    break;
            }
            // Conv has to go in before keyCode so it applies to that same key press.
            if (useShift)
                CalcCore.KeyPress(CalcCore.KEY_CONV, false);

            // Without a key press the core's display is still refreshed, so a stack-unit change
            // shows on the screen.
            if (useAction)
                CalcCore.KeyPress(keyCode, false);
            else
                CalcCore.updateDisplay();
            screen.invalidate();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.numbersettings);
        // Every id here gets both listeners in the loop at the end of onCreate: the eight unit
        // buttons, clear, backspace, digits, dot and equal.
        int [] buttons={R.id.buttons1, R.id.buttons2, R.id.buttons3, R.id.buttons4,
                R.id.buttonsClear, R.id.buttons5, R.id.buttons6, R.id.buttons7, R.id.buttons8, R.id.buttonsBKSP,
                R.id.buttonsN7, R.id.buttonsN8, R.id.buttonsN9, R.id.buttonsN4, R.id.buttonsN5, R.id.buttonsN6,
                R.id.buttonsN1, R.id.buttonsN2, R.id.buttonsN3, R.id.buttonsN0, R.id.buttonsNDOT, R.id.buttonsNEQUAL};

        this.screen = findViewById(R.id.numscreen);
        // Left swipe and long press are left empty, so only right swipe and double tap act, both
        // as backspace.
        this.screen.setTouchEvent(new ScreenView.TouchEvent() {
            @Override
            public void leftSwipe() {

            }

            @Override
            public void rightSwipe() {
                pressedBackspace();
            }

            @Override
            public void doubleTap() {
                pressedBackspace();
            }

            @Override
            public void longPress() {

            }
        });

        key = getIntent().getStringExtra("KEY");
        // The constructor reads the preference into the core and sets view from its type: type 5
        // gives 2, type 6 gives 3, any other type gives 1.
        SettingsActivity.CCPref pref = new SettingsActivity.CCPref(key);

        // View 1 shows a length row where cm and mm use -7 and -9, view 2 hides all eight unit
        // buttons, and view 3 shows a density row using -30 to -34.
        switch (pref.view) {
            case 1:
                ((UIButton)findViewById(R.id.buttons1)).setText("m");
                ((UIButton)findViewById(R.id.buttons1)).setKeyCode(CalcCore.KEY_METER);
                ((UIButton)findViewById(R.id.buttons2)).setText("cm");
                ((UIButton)findViewById(R.id.buttons2)).setKeyCode(-7);
                ((UIButton)findViewById(R.id.buttons3)).setText("mm");
                ((UIButton)findViewById(R.id.buttons3)).setKeyCode(-9);
                findViewById(R.id.buttons4).setVisibility(View.INVISIBLE);
                ((UIButton)findViewById(R.id.buttons5)).setText("Yds");
                ((UIButton)findViewById(R.id.buttons5)).setKeyCode(CalcCore.KEY_YDS);
                ((UIButton)findViewById(R.id.buttons6)).setText("Feet");
                ((UIButton)findViewById(R.id.buttons6)).setKeyCode(CalcCore.KEY_FEET);
                ((UIButton)findViewById(R.id.buttons7)).setText("Inch");
                ((UIButton)findViewById(R.id.buttons7)).setKeyCode(CalcCore.KEY_INCH);
                ((UIButton)findViewById(R.id.buttons8)).setText("/");
                break;
            case 2:
                findViewById(R.id.buttons1).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons2).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons3).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons4).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons5).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons6).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons7).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons8).setVisibility(View.INVISIBLE);
                break;
            case 3:
                ((UIButton)findViewById(R.id.buttons1)).setText("MT/m\u00b3");
                ((UIButton)findViewById(R.id.buttons1)).setKeyCode(-30);
                ((UIButton)findViewById(R.id.buttons2)).setText("kg/m\u00b3");
                ((UIButton)findViewById(R.id.buttons2)).setKeyCode(-31);
                findViewById(R.id.buttons3).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons4).setVisibility(View.INVISIBLE);
                ((UIButton)findViewById(R.id.buttons5)).setText("T/Yd\u00b3");
                ((UIButton)findViewById(R.id.buttons5)).setKeyCode(-32);
                ((UIButton)findViewById(R.id.buttons6)).setText("Lb/Yd\u00b3");
                ((UIButton)findViewById(R.id.buttons6)).setKeyCode(-33);
                ((UIButton)findViewById(R.id.buttons7)).setText("Lb/Ft\u00b3");
                ((UIButton)findViewById(R.id.buttons7)).setKeyCode(-34);
                findViewById(R.id.buttons8).setVisibility(View.INVISIBLE);
                break;
        }
        // Each listed button gets both the click and the touch listener.
        for (int button : buttons) {
            if (button<0)
                continue;
            UIButton clicked = findViewById(button);
            clicked.setOnClickListener(clickListener);
            clicked.setOnTouchListener(touchListener);
        }

    }

    /**
     * Equals goes to the core before Write reads the preference back, so Write sees the typed
     * entry. Write's value argument of 0 is only stored for types 3 and 4.
     */
    public void pressedDone(View v) {
        CalcCore.KeyPress(CalcCore.KEY_EQUALS, false);

        // Write returns null when the core refuses the preference, and the dialog then keeps this
        // activity open so the entry can be corrected.
        if (SettingsActivity.CCPref.Write(this.getBaseContext(), key, 0)==null) {
            //Error!

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(this.getBaseContext().getString(R.string.numbersettings_error));
            alertDialog.setMessage(this.getBaseContext().getString(R.string.numbersettings_invaliddim));
            DialogInterface.OnClickListener DialogClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                 {
                    // Dismissing the dialog only refreshes and redraws the core display; the
                    // rejected entry is left in place.
                    CalcCore.updateDisplay();
                    screen.invalidate();
                 }};
            alertDialog.setButton(this.getBaseContext().getString(R.string.numbersettings_ok), DialogClick);
            alertDialog.show();
        } else {
            // The caller's intent is returned unchanged, so SettingsActivity can read the same KEY
            // extra back in onActivityResult.
            this.setResult(RESULT_OK, this.getIntent());
            this.finish();
        }
    }

}

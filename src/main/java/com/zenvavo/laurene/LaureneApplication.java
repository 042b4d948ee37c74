/*
 * Sets up app-wide state when the process starts. It installs Timber's debug tree and marks
 * receipt validation complete for LiveData observers. It also owns the stack of CalcCore contexts:
 * pushContext adds one, and popCCContext drops the top one but never the first.
 */
package com.zenvavo.laurene;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zenvavo.laurene.calccore.CalcCore;

import java.util.ArrayList;

import timber.log.Timber;

public class LaureneApplication extends Application {
    /**
     * The calculator contexts; the bottom one is the main calculator's, each screen with its own
     * keypad pushes one on top.
     */
    private final ArrayList<CalcCore.Context> contextStack = new ArrayList<>();
    private final MutableLiveData<Boolean> isReceiptValidationComplete = new MutableLiveData<>(false);

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());

        // The billing stand-in answers at once, so the purchase state is read at once.
        isReceiptValidationComplete.setValue(true);
    }

    public LiveData<Boolean> getIsReceiptValidationComplete() {
        return isReceiptValidationComplete;
    }

    public CalcCore.Context pushContext() {
        // A new Context snapshots CalcCore's live state at once, so the pushed context starts as a
        // copy of the calculation in progress.
        CalcCore.Context context = new CalcCore.Context();
        contextStack.add(context);
        return context;
    }

    /**
     * Removes the top context; the main context is never removed.
     */
    public void popCCContext() {
        if (contextStack.size() > 1) contextStack.remove(contextStack.size() - 1);
    }

    /**
     * Requires pushContext to have been called at least once; on an empty stack, get(0) throws
     * IndexOutOfBoundsException.
     */
    public CalcCore.Context getMainCCContext() {
        return contextStack.get(0);
    }
}

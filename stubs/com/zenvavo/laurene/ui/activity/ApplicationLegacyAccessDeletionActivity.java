// Stand-in for the sign-in service's screen that deletes a legacy access, which can't be had
// here. It deletes nothing: it says so, and Back returns to the caller with the access unchanged.
package com.zenvavo.laurene.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.laurene.R;

public class ApplicationLegacyAccessDeletionActivity extends Activity {

    /**
     * The intent that opens this screen for the given access.
     */
    public static Intent newFragment(Context context, ApplicationLegacyAccess applicationLegacyAccess) {
        return new Intent(context, ApplicationLegacyAccessDeletionActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView message = new TextView(this);
        message.setText(R.string.legacy_access_unavailable_message);
        setContentView(message);
    }
}

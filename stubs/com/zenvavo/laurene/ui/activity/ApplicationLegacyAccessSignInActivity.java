// Stand-in for the sign-in service that adds legacy access to an account, which can't be had
// here. It signs in nothing: it says so, and Back returns to the caller with no access added.
package com.zenvavo.laurene.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvavo.laurene.R;

public class ApplicationLegacyAccessSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView message = new TextView(this);
        message.setText(R.string.legacy_access_unavailable_message);
        setContentView(message);
    }
}

// Stand-in for the store's subscription purchase screen, which can't be had here. It sells
// nothing: it says so, and Back returns to the caller with no purchase made.
package com.zenvavo.laurene.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvavo.laurene.R;

public class SubscriptionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView message = new TextView(this);
        message.setText(R.string.subscription_unavailable_message);
        setContentView(message);
    }
}

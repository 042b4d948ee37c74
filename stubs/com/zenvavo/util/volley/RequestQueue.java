// Stand-in for the maker's Volley helpers (com.zenvavo.util.volley), which can't be had here: one
// application-wide queue over the real Volley library.
package com.zenvavo.util.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

public final class RequestQueue {

    private static RequestQueue instance;

    private final com.android.volley.RequestQueue queue;

    private RequestQueue(Context context) {
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueue(context);
        }
        return instance;
    }

    public <T> Request<T> add(Request<T> request) {
        return queue.add(request);
    }
}

// Stand-in for the maker's Volley helpers (com.zenvavo.util.volley), which can't be had here: one
// listener for both the response and the error of a real Volley request.
package com.zenvavo.util.volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;

@SuppressWarnings("rawtypes")
public abstract class ResponseListener implements Response.Listener, Response.ErrorListener {

    /**
     * Receives either the response with a null error, or a null response with the error.
     */
    public abstract void onResponse(Object object, VolleyError error);

    @Override
    public void onResponse(Object response) {
        onResponse(response, null);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        onResponse(null, error);
    }
}

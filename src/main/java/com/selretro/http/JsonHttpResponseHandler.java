package com.selretro.http;

import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

/**
 * Used to intercept and handle the responses from requests and parse them
 * into objects of type T
 */
public abstract class JsonHttpResponseHandler<T> extends AsyncHttpResponseHandler {

    private static final String LOG_TAG = "BaseJsonHttpResponseHandler";

    /**
     * Base abstract method, handles request finished with 2xx http code,
     * response contains expected json structure. Developer is obligated to
     * define JsonResponse model class and fill it's values manually in
     * parseResponse method Such object is returned as argument
     * 
     * @param statusCode the status code of the response
     * @param headers the headers of the HTTP response
     * @param rawJsonResponse the response as it came, useful when response is
     *            other than JSON
     * @param response parsed response if any
     */
    public abstract void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T response);

    /**
     * Base abstract method, handles request failed. If throwable error is
     * caused by parsing response to json, error object argument is instace of
     * JSONException. in other cases argument is instance of basic exceptions.
     * 
     * @param statusCode the status code of the response
     * @param headers the headers of the HTTP response
     * @param e throwable describing the fail
     * @param rawJsonData may contain raw response as it returned by server, but
     *            it is not always the case
     * @param errorResponse may contain result for throwable thrown while
     *            parsing raw response, if any
     */
    public abstract void onFailure(int statusCode, Header[] headers, Throwable e, String rawJsonData, T errorResponse);

    /**
     * Should return correct instance from provided raw JSON String.
     * 
     * @param rawJsonData response string, may be null
     * @return parsed object of type T, may be null
     */
    protected abstract T parseResponse(String rawJsonData) throws Throwable;

    /**
     * Returns when request succeeds
     * 
     * @param statusCode http response status line
     * @param headers response headers if any
     * @param responseString string response of given charset
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // A 204 response skips parsing and reports success with a null raw string and a null
        // parsed value.
        if (statusCode != HttpStatus.SC_NO_CONTENT) {
            try {
                T jsonResponse = parseResponse(responseString);
                onSuccess(statusCode, headers, responseString, jsonResponse);
            } catch (Throwable e) {
                Log.d(LOG_TAG, "parseResponse thrown an problem", e);
                onFailure(statusCode, headers, e, responseString, null);
            }
        } else {
        	onSuccess(statusCode, headers, null, null);
        }
    }

    /**
     * Returns when request failed
     * 
     * @param statusCode http response status line
     * @param headers response headers if any
     * @param e throwable describing the way request failed
     * @param responseString string response if available
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, String responseString) {
        // Tries to parse an error body so callers can read a structured error. If parsing fails,
        // the original error is kept and the parsed value is null.
        if (responseString != null) {
            try {
                T jsonResponse = parseResponse(responseString);
                onFailure(statusCode, headers, e, responseString, jsonResponse);
            } catch (Throwable ex) {
                Log.d(LOG_TAG, "parseResponse thrown an problem", ex);
                onFailure(statusCode, headers, e, responseString, null);
            }
        } else {
        	onFailure(statusCode, headers, e, null, null);
        }
    }
}

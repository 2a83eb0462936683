package com.dormerex.stammbaum;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.asset.DebugLog;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the JSON response of a cloud request.
 */
public class CloudResponseHandler extends JsonHttpResponseHandler {

    /**
     * Receives cloud responses whose JSON carries a "success" code and an optional "result"
     * object, and turns codes other than 1 into dialogs, logout or automatic login.
     */
    private Context context;

    CloudResponseHandler(Context context) {
        this.context = context;
    }

    /**
     * Handles result code entries in the results array.
     * @param successCode successcode of a result entry
     * @param result result entry object (JSONObject)
     * @return true to continue with further results, otherwise false
     */
    private boolean handleResultCode(int successCode, JSONObject result) {
        // A null result becomes an empty object, so optString below always returns a string.
        if (result == null)
            result = new JSONObject();
        if (successCode == 1) {
            return true;
        }
        // For maintenance (10) and expired session (25), all pending requests are cancelled so no
        // other responses show their own dialogs.
        if (successCode == 10 || successCode == 25) {
            App.httpClient.cancelAllRequests(true);
        }
        // MAINTENANCE MODE
        if (successCode == 10) {
            String reason = result.optString("usermsg");
            if (reason.length() < 1) {
                reason = getStringRes(R.string.cloud_maintainance_later);
            }
            String message = getStringRes(R.string.cloud_maintainance) + "\n" + reason;
            showDialog(message);
            return false;
        }
        // WRONG LOGIN
        if (successCode == 23) {
            // Wrong login (23) logs out and then also falls through to the error dialog below.
            App.logout(true);
        }
        // SESSION EXPIRED
        if (successCode == 25) {
            // After automatic login starts, no dialog is shown, and onDialogDismissed is called at
            // once so subclasses still get their dismissal callback. The expired session is
            // dropped first, since autoLogin does nothing while one is set.
            App.logout(false);
            App.autoLogin(getContext());
            onDialogDismissed();
            return false;
        }
        showErrorForCode(successCode);
        return false;
    }

    /**
     * Called on failure, when no more specific handling is provided by an overriding subclass.
     * int successCode as in JSON or -1 if unknown.
     * @param successCode An error code.
     */
    public void showErrorForCode(int successCode) {
        // Unknown codes, including -1 for parse failures, show the raw "successCode: n" text.
        DebugLog.warn("### ResponseHandler ###", "onError(int successCode)");
        String dialogMessage = "";
        int messageID = 0;
        switch (successCode) {
            case 20:
                messageID = R.string.cloud_email_inuse;
                break;
            case 21:
                messageID = R.string.cloud_name_inuse;
                break;
            case 10:
                messageID = R.string.cloud_maintainance;
                break;
            case 23:
                messageID = R.string.cloud_wrong_login;
                break;
            case 24:
                messageID = R.string.cloud_email_notverified;
                break;
            case 25:
                messageID = R.string.cloud_session_expired;
                break;
        }
        if (messageID > 0) {
            dialogMessage = getStringRes(messageID);
        }
        if (dialogMessage.length() == 0) {
            dialogMessage = "successCode: " + successCode;
        }
        showDialog(dialogMessage);
    }

    public void handleUnhandledFailure(int statusCode, String responseString) {
        DebugLog.warn("### ResponseHandler ###", "onHttpFailure(int statusCode) not overriden, but callback received!!!");
        showDialog("Unhandled onHttpFailure\nstatusCode: " + statusCode + "\nresponse: " + responseString);
    }

    /**
     * Called when a response arrives, before it is handled.
     */
    public void onRequestFinished() {

    }

    /**
     * Called with the result data of a successful response; the results of an array response are merged into one object.
     * @param result Data of the result contained in the response.
     */
    public void onResultReceived(JSONObject result) {
        // Subclasses must override this; the default throws an exception so a missing override
        // shows up at once.
        throw new NullPointerException();
    }

    /**
     * Returns string from Context for given resourceID.
     * @param resID ID of string to get
     * @return String requested
     */
    public String getStringRes(int resID) {
        return context.getString(resID);
    }

    /**
     * Called after any user dialog dismissal triggered by responses from server.
     */
    public void onDialogDismissed() {

    }

    /**
     * Displays an error message in a dialog.
     * @param message text to show
     */
    public void showDialog(String message) {
        // getContext must be an Activity context, because an AlertDialog cannot be shown from an
        // application context.
        new AlertDialog.Builder(getContext())
                .setTitle(getStringRes(R.string.cloud_title))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onDialogDismissed();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    public void showFormatError() {
        String message = "Response format error, unable to parse response data...";
        DebugLog.debug("### ResponseHandler ###", "#######################################################");
        DebugLog.debug("### ResponseHandler ###", message);
        DebugLog.debug("### ResponseHandler ###", "#######################################################");
        showDialog(message);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
        // onRequestFinished runs before the code is checked, so it is called on every response,
        // even on errors.
        onRequestFinished();
        int successCode;
        try {
            successCode = jsonResponse.getInt("success");
            JSONObject result = jsonResponse.optJSONObject("result");
            if (result == null) {
                result = new JSONObject();
            }
            if (handleResultCode(successCode, result)) {
                onResultReceived(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorForCode(-1);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArrayResponse) {
        onRequestFinished();
        int successCode;
        // Every entry must report success before any data is passed on; the first failing entry
        // stops all further handling.
        for (int index = 0; index < jsonArrayResponse.length(); index++) {
            try {
                JSONObject jsonResponse = jsonArrayResponse.getJSONObject(index);
                successCode = jsonResponse.getInt("success");
                JSONObject result = jsonResponse.optJSONObject("result");
                if (result == null) {
                    result = new JSONObject();
                }
                if (!handleResultCode(successCode, result)) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                showErrorForCode(-1);
                return;
            }
        }
        // Results are merged into one object; for a duplicate key, the entry that comes later in
        // the array wins.
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < jsonArrayResponse.length(); index++) {
                JSONObject respItem = jsonArrayResponse.getJSONObject(index);
                JSONObject resultItem = respItem.optJSONObject("result");
                if (resultItem != null) {
                    Iterator<String> iter = resultItem.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = resultItem.get(key);
                        result.put(key, value);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        onResultReceived(result);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onRequestFinished();
        DebugLog.warn("### ResponseHandler ###", "onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)");
        DebugLog.warn("### ResponseHandler ###", "Request: " + getRequestURI().getPath());
        DebugLog.warn("### ResponseHandler ###", "=> onFailure");
        DebugLog.warn("### ResponseHandler ###", "StatusCode: " + statusCode);
        DebugLog.warn("### ResponseHandler ###", "Header:");
        // headers can be null, which this loop does not check; the JSON overload below does check
        // it.
        for (Header hx : headers) {
            DebugLog.warn("### ResponseHandler ###", hx.toString());
        }
        DebugLog.warn("### ResponseHandler ###", "responseString: " + responseString);
        DebugLog.warn("### ResponseHandler ###", "Throwable:");
        DebugLog.warn("### ResponseHandler ###", throwable.toString());
        handleUnhandledFailure(statusCode, responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        onRequestFinished();
        // Status 0 means no HTTP response arrived, so a connection message is shown.
        if (statusCode == 0) {
            showDialog(getStringRes(R.string.cloud_connection_error));
            return;
        }
        DebugLog.warn("### ResponseHandler ###", "int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse");
        DebugLog.warn("### ResponseHandler ###", "Request: " + getRequestURI().getPath());
        DebugLog.warn("### ResponseHandler ###", "=> onFailure");
        DebugLog.warn("### ResponseHandler ###", "StatusCode: " + statusCode);
        if (headers != null) {
            DebugLog.warn("### ResponseHandler ###", "Header:");
            for (Header hx : headers) {
                DebugLog.warn("### ResponseHandler ###", hx.toString());
            }
        }
        DebugLog.warn("### ResponseHandler ###", "Throwable:");
        DebugLog.warn("### ResponseHandler ###", throwable.toString());
        handleUnhandledFailure(statusCode, throwable.toString());
    }
}

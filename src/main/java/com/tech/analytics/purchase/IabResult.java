/*
 * Holds one billing outcome built by IabHelper. Its message always ends in the code's text from
 * IabHelper.getResponseDesc, and success means the code is exactly 0.
 */
package com.tech.analytics.purchase;

/**
 * Outcome of a billing operation: the response code (a Play billing code, or one of the helper's
 * own negative codes) and a message that also names the code.
 */
public class IabResult {
    private final int mResponseCode;
    private final String mUserFriendlyMessage;

    public IabResult(int responseCode, String message) {
        mResponseCode = responseCode;
        // A null or blank message keeps only the code text. For example, (4, "") gives "4:Item
        // Unavailable", while (0, "Success") gives "Success (response: 0:OK)".
        if (message == null || message.trim().length() == 0) {
            mUserFriendlyMessage = IabHelper.getResponseDesc(responseCode);
        } else {
            mUserFriendlyMessage = message + " (response: " + IabHelper.getResponseDesc(responseCode) + ")";
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getUserFriendlyMessage() {
        return mUserFriendlyMessage;
    }

    public boolean isSuccess() {
        return mResponseCode == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mUserFriendlyMessage;
    }
}

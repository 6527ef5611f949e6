/*
 * Pairs a billing response code with a readable message; code 0 counts as success and anything
 * else as failure.
 */
package com.ralrodex.billing;

public class BillingResult {

    int responseCode;
    String message;

    public BillingResult(int response, String message) {
        responseCode = response;
        // A null or blank message falls back to the helper's description of the code; otherwise
        // the description is appended, so "Oops" becomes "Oops (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + BillingHelper.getResponseDesc(response) + ")";
        }
    }
    public String getMessage() { return message; }
    public boolean isSuccess() { return responseCode == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}

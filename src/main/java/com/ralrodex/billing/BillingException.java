/*
 * Checked exception for billing errors, with an optional detail message.
 */
package com.ralrodex.billing;

public class BillingException  extends Exception{

    public BillingException() {
    }

    public BillingException(String detailMessage) {
        super(detailMessage);
    }
}

/*
 * Checked exception that carries a BillingResult; every constructor funnels into the last one, so
 * the exception message is always the result's message and the cause is optional.
 */
package com.ralrodex.billing;

public class BillingResultException  extends Exception{
    BillingResult result;

    public BillingResultException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public BillingResultException(int response, String message,Exception e) {

        this(new BillingResult(response, message),e);
    }

    public BillingResultException(BillingResult r) {
        this(r, null);
    }

    public BillingResultException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public BillingResult getResult() { return result; }
}

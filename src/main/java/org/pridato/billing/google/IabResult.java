package org.pridato.billing.google;

/**
 * The result of a billing operation: the response code and a message that names it.
 */
public class IabResult {

    /** The response code. */
    private final int mResponse;

    /** The message. */
    private final String mMessage;

    /**
     * Constructor.
     * 
     * @param aResponse
     *            the response code, from the billing service or the helper
     * @param aMessage
     *            what was done
     */
    public IabResult(final int aResponse, final String aMessage) {
        this.mResponse = aResponse;
        Response lResponse = Response.forCode(aResponse);
        this.mMessage = aMessage + " (response: " + ((lResponse != null) ? lResponse : aResponse + ": Unknown") + ")";
    }

    public String getMessage() {
        return this.mMessage;
    }

    public boolean isSuccess() {
        return this.mResponse == Response.BILLING_RESPONSE_RESULT_OK.getValue();
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + this.mMessage;
    }
}

package org.pridato.billing.google;

/**
 * The response to a billing request.
 */
public enum Response {

    /** Success. */
    BILLING_RESPONSE_RESULT_OK(0),

    /** User pressed back or canceled a dialog. */
    BILLING_RESPONSE_RESULT_USER_CANCELED(1),

    /** Billing API version is not supported for the type requested. */
    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),

    /** Requested product is not available for purchase. */
    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),

    /**
     * Invalid arguments provided to the API. This error can also indicate that the application
     * was not correctly signed or properly set up for In-app Billing in Google Play, or does
     * not have the necessary permissions in its manifest.
     */
    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),

    /** Fatal error during the API action. */
    BILLING_RESPONSE_RESULT_ERROR(6),

    /** Failure to purchase since item is already owned. */
    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7),

    /** Failure to consume since item is not owned. */
    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8),

    /** Remote exception. */
    ERROR_REMOTE_EXCEPTION(-1001),

    /** Failure due to bad response. */
    ERROR_BAD_RESPONSE(-1002),

    /** Verification failed. */
    ERROR_VERIFICATION_FAILED(-1003),

    /** Sending the intent failed. */
    ERROR_SEND_INTENT_FAILED(-1004),

    /** User cancelled. */
    ERROR_USER_CANCELLED(-1005),

    /** Unknown purchase response. */
    ERROR_UNKNOWN_PURCHASE_RESPONSE(-1006),

    /** Missing token. */
    ERROR_MISSING_TOKEN(-1007),

    /** Unknown error. */
    ERROR_UNKNOWN(-1008),

    /** Subscriptions not available. */
    ERROR_SUBSCRIPTIONS_NOT_AVAILABLE(-1009),

    /** Error consuming. */
    ERROR_INVALID_CONSUMPTION(-1010);

    /** The value. */
    private int value;

    /**
     * Constructor.
     * 
     * @param aResponse
     *            the response.
     */
    private Response(final int aResponse) {
        this.value = aResponse;
    }

    /**
     * @return the numeric code
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Finds the response of a numeric code.
     * 
     * @param aCode
     *            the code, from the billing service or the helper
     * @return the response, or null if no response has that code
     */
    public static Response forCode(final int aCode) {
        for (Response lResponse : values()) {
            if (lResponse.getValue() == aCode) {
                return lResponse;
            }
        }
        return null;
    }

    /**
     * Returns the code followed by a description, for example "0: Success". Only the Play billing
     * codes 0 to 8 have their own text.
     */
    @Override
    public String toString() {

        String lString;

        switch (this) {

        case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
            lString = "7: Failure to purchase since item is already owned";
            break;
        case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
            lString = "8: Failure to consume since item is not owned";
            break;
        case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
            lString = "4: Requested product is not available for purchase";
            break;
        case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
            lString = "5: Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest";

            break;

        case BILLING_RESPONSE_RESULT_ERROR:
            lString = "6: Fatal error during the API action";
            break;

        case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
            lString = "3: Billing API version is not supported for the type requested";
            break;
        case BILLING_RESPONSE_RESULT_USER_CANCELED:
            lString = "1: User pressed back or canceled a dialog";

            break;

        case BILLING_RESPONSE_RESULT_OK:
            lString = "0: Success";
            break;

        // Every negative code lands here. For example, ERROR_VERIFICATION_FAILED prints "-1003:
        // Unknown", so the number still identifies the failure.
        default:
            lString = this.value + ": Unknown";
        }

        return lString;
    }

}

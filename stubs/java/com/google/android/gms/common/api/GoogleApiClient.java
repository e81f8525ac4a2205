package com.google.android.gms.common.api;

/** Stand-in for Google Play services' API client: the connection of one signed-in account. */
public class GoogleApiClient {

    private final String accountName;

    public GoogleApiClient(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public String toString() {
        return accountName;
    }
}

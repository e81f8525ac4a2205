/*
 * Sign-in never contacts Google Play services or fails here, unlike the real helper, whose
 * connection can end in onSignInFailed.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the GameHelper sign-in helper: every sign-in succeeds, later on the main thread,
 * with a stand-in account on this device. onStop signs out.
 */
public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GameHelperListener listener;
    private boolean debugLog;
    private boolean connectOnStart = true;
    private boolean connecting;
    private GoogleApiClient apiClient;

    /**
     * Both arguments are ignored, whereas the real helper builds its client from them.
     */
    public GameHelper(Activity activity, int clientsToUse) {
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public void onStart(Activity activity) {
        if (connectOnStart) connect();
    }

    public void onStop() {
        log("onStop: signing out");
        connecting = false;
        apiClient = null;
    }

    public boolean isSignedIn() {
        return apiClient != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public void beginUserInitiatedSignIn() {
        connect();
    }

    /** This stand-in opens no sign-in screen, so no result is its own. */
    public boolean handleActivityResult(int requestCode, int responseCode, Intent intent) {
        return false;
    }

    private void connect() {
        if (connecting || apiClient != null) return;
        connecting = true;
        log("connecting");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return;
                connecting = false;
                apiClient = new GoogleApiClient("player@device");
                log("signed in as " + apiClient);
                if (listener != null) listener.onSignInSucceeded();
            }
        });
    }

    private void log(String message) {
        if (debugLog) Log.d("GameHelper", message);
    }
}

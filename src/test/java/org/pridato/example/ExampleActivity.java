package org.pridato.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;

import org.pridato.ads.Admob;
import org.pridato.games.GooglePlayGames;
import org.pridato.store.GooglePlayStore;

/**
 * An example game's activity: it loads the game's native library and creates the library's
 * objects, whose static commands the game's engine then calls.
 */
public class ExampleActivity extends Activity {

	static {
		System.loadLibrary("engine");
	}

	/** The game's own licence key goes here; no purchase verifies against this placeholder. */
	static final String STORE_KEY = "PLACEHOLDER: the game's base64 licence key";

	GooglePlayGames mGames;
	GooglePlayStore mStore;
	Admob mAdmob;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGames = new GooglePlayGames(this);
		mStore = new GooglePlayStore(this, STORE_KEY);
		mAdmob = new Admob(this, "example-banner", "example-interstitial", Collections.<String>emptyList());
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGames.onStart();
	}

	@Override
	protected void onStop() {
		mGames.onStop();
		super.onStop();
	}

	@Override
	protected void onPause() {
		mAdmob.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdmob.onResume();
	}

	@Override
	protected void onDestroy() {
		mAdmob.onDestroy();
		mStore.onDestroy();
		mGames.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mStore.handleActivityResult(requestCode, resultCode, data))
			mGames.handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}

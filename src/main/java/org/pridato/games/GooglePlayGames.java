/*
 * Passes static game commands to one GoogleServicesManager and turns its sign-in results into
 * native callbacks. The constructor stores the new object in a static field, and each static
 * command reaches the manager through that field. An object must therefore be constructed before
 * any command runs. The lifecycle methods and handleActivityResult pass straight through to the
 * manager. The manager reports authentication changes through the listener interface, and this
 * class maps each change to a native method.
 */
package org.pridato.games;

import android.app.Activity;
import android.content.Intent;

import org.pridato.gameservices.google.GoogleServicesManager;
import org.pridato.util.Log;

public class GooglePlayGames implements GoogleServicesManager.OnGoogleServicesListener
{
	private static final String TAG = GooglePlayGames.class.getSimpleName();

	/**
	 * Holds the most recently constructed object; every static command reads it through
	 * GetInstance.
	 */
	private static GooglePlayGames sInstance = null;
	private Activity mActivity = null;
	private GoogleServicesManager mManager = null;


	public GooglePlayGames(Activity activity)
	{
		// A second construction replaces the target of all later static commands.
		sInstance = this;

		mActivity = activity;
		mManager = new GoogleServicesManager(activity);
		// The manager checks for a null listener, so sign-in results it produces before this call
		// are not delivered here.
		mManager.setListener(this);
	}

	private static GooglePlayGames GetInstance()
	{
		return sInstance;
	}


	// ActivityCommon

	public void onDestroy()
	{
		Log.d(this, "onDestroy()");

		mManager.onDestroy();
	}

	public void onStart()
	{
		Log.d(this, "onStart()");

		mManager.onStart();
	}

	public void onStop() {
		Log.d(this, "onStop()");

		mManager.onStop();
	}

	public boolean handleActivityResult(int requestCode, int responseCode, Intent intent)
	{
		// When there is no manager, false reports that the result was not handled.
		if (mManager != null)
		{
			return mManager.handleActivityResult(requestCode, responseCode, intent);
		}

		return false;
	}



	// Manager Commands

	public static void AuthenticatePlayer()
	{
		Log.d(GetInstance(), "AuthenticatePlayer()");

		GetInstance().mManager.authenticatePlayer();
	}

	public static boolean IsPlayerAuthenticated()
	{
		Log.d(GetInstance(), "IsPlayerAuthenticated()");

		return GetInstance().mManager.isPlayerAuthenticated();
	}

	public static boolean IsSocialGamingPlatformAvailable()
	{
		Log.d(GetInstance(), "IsSocialGamingPlatformAvailable()");

		return GetInstance().mManager.isSocialGamingPlatformAvailable();
	}

	public static void ReportScore(String leaderboardID, int score)
	{
		Log.d(GetInstance(), "ReportScore()");

		GetInstance().mManager.reportScore(leaderboardID, score);
	}

	public static void ShowAchievements()
	{
		Log.d(GetInstance(), "ShowAchievements()");

		// The fixed request codes 9000 here and 9001 for leaderboards keep the two screens'
		// activity results apart.
		GetInstance().mManager.showAchievements(9000);
	}

	public static void ShowLeaderboards()
	{
		Log.d(GetInstance(), "ShowLeaderboards()");

		GetInstance().mManager.showLeaderboards(9001);
	}

	public static void UnlockAchievement(String achievementID)
	{
		Log.d(GetInstance(), "UnlockAchievement()");

		GetInstance().mManager.postUnlockAchievement(achievementID);
	}


	// Delegate Receivers

	@Override
	public void onGoogleAuthenticationChanged(boolean success)
	{
		// true goes to onPlayerAuthenticated and false to onPlayerDeauthenticated, so native code
		// sees each change as one of two calls.
		if (success == true)
			onPlayerAuthenticated();
		else
			onPlayerDeauthenticated();
	}

	@Override
	public void onGoogleGamesAchievementsScreenDismissed()
	{

	}

	@Override
	public void onGoogleGamesLeaderboardsScreenDismissed()
	{

	}


	// Native Callbacks

	public native void onPlayerAuthenticated();

	public native void onPlayerDeauthenticated();

	public native void onScoreReported();

}

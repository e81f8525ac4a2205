/*
 * Wraps GameHelper for Play Games sign-in, leaderboard scores, achievements and the achievement
 * and leaderboard screens. Every Play call is gated on an availability check made once in the
 * constructor. When that check fails, no GameHelper is created, and the Play-facing methods do
 * nothing or return false. Score and achievement writes are posted to the UI thread and check
 * sign-in again when they run. Sign-in and the two screens are posted to the main looper with a
 * 100 ms delay. GameHelper reports sign-in outcomes through onSignInSucceeded and onSignInFailed,
 * which relay them to the single registered listener.
 */
package org.pridato.gameservices.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import org.pridato.util.Log;

public class GoogleServicesManager implements GameHelper.GameHelperListener
{
	/**
	 * This value is passed to GameHelper only in the constructor, where it is false.
	 */
	private boolean mConnectOnStart = false;
	/**
	 * It is fixed at construction; while it is false, mGameHelper stays null, which is why every
	 * GameHelper use is behind this flag.
	 */
	private boolean mGooglePlayServicesAvailability;
	private Activity mActivity;
	private GameHelper mGameHelper;
	private OnGoogleServicesListener mListener;


	public GoogleServicesManager(Activity activity)
	{
		mActivity = activity;

		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity.getApplicationContext());
		mGooglePlayServicesAvailability = (result == ConnectionResult.SUCCESS);
		if (mGooglePlayServicesAvailability)
		{
			// 15: all GameHelper client flags
			mGameHelper = new GameHelper(mActivity, 15);
			mGameHelper.enableDebugLog(true);
			mGameHelper.setConnectOnStart(mConnectOnStart);
			// Registers this object as the GameHelperListener, so sign-in outcomes arrive in
			// onSignInSucceeded and onSignInFailed.
			mGameHelper.setup(this);
		}
	}

	// ActivityCommon

	public void onDestroy()
	{
		Log.d(this, "onDestroy()");
	}

	public void onStart()
	{
		Log.d(this, "onStart()");
		if (mGooglePlayServicesAvailability)
		{
			mGameHelper.onStart(mActivity);
		}
	}

	public void onStop()
	{
		Log.d(this, "onStop()");

		if (mGooglePlayServicesAvailability)
		{
			mGameHelper.onStop();
		}
	}

	/**
	 * reportScore calls this after widening its int score to long, which is the type submitScore
	 * takes here.
	 */
	private void postSubmitScore(final String leaderboardID, final long score)
	{
		Log.d(this, "postSubmitScore()");

		// Runs on the UI thread. If Play services are unavailable or the player is not signed in when
		// it runs, the score is dropped without notice.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mGooglePlayServicesAvailability && mGameHelper.isSignedIn())
				{
					GoogleApiClient googleAPIClient = mGameHelper.getApiClient();
					Games.Leaderboards.submitScore(googleAPIClient, leaderboardID, score);
				}
			}
		});
	}

	public void postIncrementAchievement(final String achievementID, final int amount)
	{
		Log.d(this, "postIncrementAchievement()");

		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// This is the same gate as the score submission, so an increment made while signed
				// out is dropped.
				if (mGooglePlayServicesAvailability && mGameHelper.isSignedIn())
				{
					GoogleApiClient googleAPIClient = mGameHelper.getApiClient();
					Games.Achievements.increment(googleAPIClient, achievementID, amount);
				}
			}
		});
	}

	public void postRevealAchievement(final String achievementID)
	{
		Log.d(this, "postRevealAchievement()");

		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mGooglePlayServicesAvailability && mGameHelper.isSignedIn())
				{
					GoogleApiClient googleAPIClient = mGameHelper.getApiClient();
					Games.Achievements.reveal(googleAPIClient, achievementID);
				}
			}
		});
	}

	public void postUnlockAchievement(final String achievementID)
	{
		Log.d(this, "postUnlockAchievement()");

		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mGooglePlayServicesAvailability && mGameHelper.isSignedIn())
				{
					GoogleApiClient googleAPIClient = mGameHelper.getApiClient();
					Games.Achievements.unlock(googleAPIClient, achievementID);
				}
			}
		});
	}



	// Delegate Implementations

	public interface OnGoogleServicesListener
	{
		void onGoogleAuthenticationChanged(boolean success);
		void onGoogleGamesAchievementsScreenDismissed();
		void onGoogleGamesLeaderboardsScreenDismissed();
	}

	public void setListener(OnGoogleServicesListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onSignInSucceeded()
	{
		Log.d(this, "onSignInSucceeded()");

		mConnectOnStart = true;
		// The listener may be absent when GameHelper reports, because setListener is called only
		// after the constructor's setup.
		if (mListener != null)
		{
			mListener.onGoogleAuthenticationChanged(true);
		}

	}

	@Override
	public void onSignInFailed()
	{
		Log.d(this, "onSignInFailed()");

		mConnectOnStart = false;
		if (mListener != null)
		{
			mListener.onGoogleAuthenticationChanged(false);
		}

	}

	public boolean authenticatePlayer()
	{
		Log.d(this, "authenticatePlayer()");

		boolean success = false;
		// The state is tested here to decide the return value, and tested again inside the
		// runnable because it can change during the 100 ms delay. If a sign-in is connecting or
		// has finished by then, the queued runnable skips starting another one.
		if (mGooglePlayServicesAvailability && !mGameHelper.isConnecting() && !mGameHelper.isSignedIn())
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable signIn = new Runnable() {
				@Override
				public void run() {
					if (!mGameHelper.isConnecting() &&
						!mGameHelper.isSignedIn())
					{
						mGameHelper.beginUserInitiatedSignIn();
					}
				}
			};
			mainHandler.postDelayed(signIn, 100);

			// true means only that a sign-in was scheduled; the outcome arrives later through
			// onSignInSucceeded or onSignInFailed.
			success = true;
		}
		else
		{
			// The null checks are needed because mGameHelper was never created when services are
			// unavailable.
			Log.d(this, "Couldn't authenticate:\n" +
						"GooglePlayServicesAvailability:" + mGooglePlayServicesAvailability +
						"\nGameHelper Connecting:" + (mGameHelper != null && mGameHelper.isConnecting()) +
						"\nGameHelper SignedIn:" + (mGameHelper != null && mGameHelper.isSignedIn()));
		}

		return success;
	}

	public boolean isSocialGamingPlatformAvailable()
	{
		Log.d(this, "isSocialGamingPlatformAvailable(): " + mGooglePlayServicesAvailability);
		return mGooglePlayServicesAvailability;
	}

	public boolean isPlayerAuthenticated()
	{
		Log.d(this, "isPlayerAuthenticated()");

		// Without services there is no GameHelper to ask, so the answer is false.
		if (mGooglePlayServicesAvailability)
			return mGameHelper.isSignedIn();
		else
			return false;
	}

	public boolean handleActivityResult(int request, int response, Intent data)
	{
		boolean result = false;

		Log.d(this, "handleActivityResult()");

		if (mGooglePlayServicesAvailability)
		{
			// The return value says whether GameHelper consumed this activity result.
			result = mGameHelper.handleActivityResult(request, response, data);
		}

		return result;
	}

	public void reportScore(String leaderboardID, int score)
	{
		postSubmitScore(leaderboardID, score);
	}


	public boolean showAchievements(final int requestCode)
	{
		Log.d(this, "showAchievements()");

		if (mGooglePlayServicesAvailability)
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable showScreen = new Runnable()
			{
				@Override
				public void run()
				{
					// Sign-in is checked only when the runnable runs; if the player is signed out,
					// no screen opens, even though true was already returned.
					if (mGameHelper.isSignedIn())
					{
						GoogleApiClient googleAPIClient = mGameHelper.getApiClient();
						mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleAPIClient), requestCode);
					}

				}
			};
			mainHandler.postDelayed(showScreen, 100);
			return true;
		}

		return false;
	}

	public boolean showLeaderboards(final int requestCode)
	{
		Log.d(this, "showLeaderboards()");

		if (mGooglePlayServicesAvailability)
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable showScreen = new Runnable()
			{
				@Override
				public void run()
				{
					if (mGameHelper.isSignedIn())
					{
						GoogleApiClient googleAPIClient = mGameHelper.getApiClient();
						mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(googleAPIClient), requestCode);
					}

				}
			};
			mainHandler.postDelayed(showScreen, 100);
			// As with achievements, true means the screen request was posted, not that it was
			// shown.
			return true;
		}

		return false;
	}

}

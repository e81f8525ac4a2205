/*
 * Tests the static GooglePlayGames calls and GoogleServicesManager against the in-memory Games
 * maps. Results are read from three places: the engine lines captured by EngineOutput, the
 * Games.Leaderboards.SCORES and Games.Achievements.STATES maps, and the activities started for
 * result. Each call that posts work is followed by settle before anything is checked.
 */
package org.pridato.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.Games;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridato.example.ExampleActivity;
import org.pridato.example.ExampleGame;
import org.pridato.gameservices.google.GoogleServicesManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {

	@Rule
	public final ExampleGame.EngineOutput mEngine = new ExampleGame.EngineOutput();

	@Test
	public void signsInReportsAndShowsScreensUntilStopped() {
		// No catalogue is needed, since only the services package and the billing bind matter
		// here.
		ExampleGame.installDevice();
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleGame.settle();

		assertTrue(GooglePlayGames.IsSocialGamingPlatformAvailable());
		GooglePlayGames.AuthenticatePlayer();
		ExampleGame.settle();
		// The callback arrives only after settle has run the posted sign-in.
		assertTrue(mEngine.mLines.toString().contains("engine: onPlayerAuthenticated()"));
		assertTrue(GooglePlayGames.IsPlayerAuthenticated());

		GooglePlayGames.ReportScore("board", 1200);
		GooglePlayGames.UnlockAchievement("first_win");
		GooglePlayGames.ShowAchievements();
		ExampleGame.settle();
		// SCORES holds Long values, so a bare int 1200 would not equal the stored entry.
		assertEquals(Long.valueOf(1200), Games.Leaderboards.SCORES.get("board"));
		assertEquals("unlocked", Games.Achievements.STATES.get("first_win"));
		assertEquals(9000, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);

		// Pausing then stopping the activity is expected to sign the player out.
		controller.pause().stop();
		assertFalse(GooglePlayGames.IsPlayerAuthenticated());
	}

	@Test
	public void withoutPlayServicesNobodySignsIn() {
		// There is no installDevice here, so the services package is absent and the availability
		// check gives SERVICE_MISSING.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new GooglePlayGames(activity);

		assertFalse(GooglePlayGames.IsSocialGamingPlatformAvailable());
		GooglePlayGames.AuthenticatePlayer();
		GooglePlayGames.ReportScore("board", 1200);
		GooglePlayGames.UnlockAchievement("first_win");
		ExampleGame.settle();
		assertFalse(GooglePlayGames.IsPlayerAuthenticated());
		// Matches any onPlayer callback, so neither a success nor a failure may reach the engine.
		assertFalse(mEngine.mLines.toString().contains("onPlayer"));
	}

	@Test
	public void managerIncrementsAndRevealsForTheSignedInPlayer() {
		ExampleGame.installDevice();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GoogleServicesManager manager = new GoogleServicesManager(activity);
		final StringBuilder changes = new StringBuilder();
		manager.setListener(new GoogleServicesManager.OnGoogleServicesListener() {
			@Override
			public void onGoogleAuthenticationChanged(boolean success) {
				changes.append(success);
			}

			@Override
			public void onGoogleGamesAchievementsScreenDismissed() {
			}

			@Override
			public void onGoogleGamesLeaderboardsScreenDismissed() {
			}
		});

		// Sent before sign-in and expected to be dropped: after two increments of 3 the state must
		// read "3", not "6".
		manager.postIncrementAchievement("steps", 3);
		assertTrue(manager.authenticatePlayer());
		ExampleGame.settle();
		manager.postIncrementAchievement("steps", 3);
		manager.postRevealAchievement("secret");
		ExampleGame.settle();
		// The listener must have been told exactly once, with success.
		assertEquals("true", changes.toString());
		assertEquals("3", Games.Achievements.STATES.get("steps"));
		assertEquals("revealed", Games.Achievements.STATES.get("secret"));
	}
}

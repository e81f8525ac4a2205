/*
 * Drives ExampleActivity under Robolectric as the device and the game engine would. installDevice
 * registers the Play services package and answers the in-app billing bind with a local
 * PlayStoreBillingService. settle drains the main looper so that posted callbacks run.
 * answerPurchaseScreen runs the purchase screen the activity launched and returns its result. The
 * play test calls the store, games and ads entry points in order, settling after each asynchronous
 * step, and prints what it sees rather than asserting; EngineOutput captures System.out for the
 * store and games tests.
 */
package org.pridato.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStoreBillingService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.pridato.games.GooglePlayGames;
import org.pridato.store.GooglePlayStore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the device's and the engine's part around ExampleActivity: run it with
 * mvn -B -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	/** A test rule that catches what the engine stand-in prints on System.out. */
	public static class EngineOutput extends ExternalResource {
		/**
		 * Gets every byte printed between before() and after(); tests read it with toString() and
		 * drop earlier lines with reset().
		 */
		public final ByteArrayOutputStream mLines = new ByteArrayOutputStream();
		private PrintStream mOut;

		@Override
		protected void before() {
			// Keeps the real stream so after() can put it back; the autoflush stream pushes each
			// println into mLines at once.
			mOut = System.out;
			System.setOut(new PrintStream(mLines, true));
		}

		@Override
		protected void after() {
			// ExternalResource runs after() even when the test fails, so later tests print to the
			// real console again.
			System.setOut(mOut);
		}
	}

	/** Installs the Play services package and the billing stand-in serving the catalogue. */
	public static PlayStoreBillingService installDevice(String[]... catalogue) {
		return installDevice(new PlayStoreBillingService(RuntimeEnvironment.getApplication(), catalogue));
	}

	/** Installs the Play services package and the given billing service. */
	public static PlayStoreBillingService installDevice(PlayStoreBillingService billing) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo services = new PackageInfo();
		// With this package installed, the availability check, which looks the package up through
		// getPackageInfo, gives SUCCESS instead of SERVICE_MISSING.
		services.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(services);
		// A bindService with this action and package is then answered with the billing object as
		// its binder, which asInterface resolves through queryLocalInterface.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		return billing;
	}

	/** Runs the posted and delayed work on the main thread. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
	}

	/** Shows the purchase screen that the activity started and gives its answer back to the activity. */
	public static void answerPurchaseScreen(Activity activity) {
		// Precondition: a purchase screen must have been started for result; otherwise started is
		// null and the next line throws.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Creating the screen runs its onCreate, which sets RESULT_CANCELED with RESPONSE_CODE 1
		// and finishes.
		Activity screen = Robolectric.buildActivity(PlayStoreBillingService.PurchaseScreen.class, started.intent).create().get();
		System.out.println("purchase screen (request " + started.requestCode + ") answers " + shadowOf(screen).getResultCode()
				+ ", RESPONSE_CODE " + shadowOf(screen).getResultIntent().getIntExtra("RESPONSE_CODE", 0));
		shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settle();
	}

	@Test
	public void play() {
		ShadowLog.stream = System.out;
		installDevice(new String[] { "gems", "A bag of gems", "0,99 €" }, new String[] { "no_ads", "No more ads", "2,99 €" });
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		settle();

		System.out.println("> LoadConsumable(gems), LoadNonConsumable(no_ads), Refresh()");
		GooglePlayStore.LoadConsumable("gems");
		GooglePlayStore.LoadNonConsumable("no_ads");
		GooglePlayStore.Refresh();
		settle();
		System.out.println("> GetPrice(gems) = " + GooglePlayStore.GetPrice("gems"));
		System.out.println("> GetPrice(no_ads) = " + GooglePlayStore.GetPrice("no_ads"));

		System.out.println("> Buy(gems)");
		GooglePlayStore.Buy("gems");
		settle();
		answerPurchaseScreen(activity);

		System.out.println("> AuthenticatePlayer()");
		GooglePlayGames.AuthenticatePlayer();
		settle();
		System.out.println("> IsPlayerAuthenticated() = " + GooglePlayGames.IsPlayerAuthenticated());
		System.out.println("> ReportScore(high_scores, 1200)");
		GooglePlayGames.ReportScore("high_scores", 1200);
		System.out.println("> UnlockAchievement(first_win)");
		GooglePlayGames.UnlockAchievement("first_win");
		System.out.println("> ShowLeaderboards()");
		GooglePlayGames.ShowLeaderboards();
		settle();
		// Throws a NullPointerException if ShowLeaderboards started no activity for result.
		System.out.println("started: " + shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		System.out.println("> showBannerAd(), showInterstitialAd()");
		activity.mAdmob.showBannerAd();
		activity.mAdmob.showInterstitialAd(activity);
		settle();
		// Reads the content frame's first child as the banner.
		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("banner visible: " + (content.getChildAt(0).getVisibility() == View.VISIBLE));
	}
}

package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play Games API: scores and achievement states are kept in memory on this
 * device and logged; the screens are plain intents.
 */
public final class Games {

    private static final String TAG = "Games";

    public static final class Leaderboards {
        /** The best score submitted to each leaderboard. */
        public static final Map<String, Long> SCORES = new HashMap<String, Long>();

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Long best = SCORES.get(leaderboardId);
            // Higher always counts as better here, whereas a Play Games leaderboard may rank lower
            // scores first.
            if (best == null || score > best) SCORES.put(leaderboardId, score);
            Log.i(TAG, client + " submitScore(" + leaderboardId + ", " + score + "), best " + SCORES.get(leaderboardId));
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }
    }

    public static final class Achievements {
        /** Each achievement's state: "revealed", "unlocked", or the steps made so far. */
        public static final Map<String, String> STATES = new HashMap<String, String>();

        public static void unlock(GoogleApiClient client, String achievementId) {
            set(client, achievementId, "unlocked");
        }

        public static void increment(GoogleApiClient client, String achievementId, int steps) {
            String state = STATES.get(achievementId);
            // Here an unlocked or revealed state counts as 0 steps and is overwritten; Play Games
            // never relocks an achievement and unlocks it at the step total.
            int made = state != null && state.matches("\\d+") ? Integer.parseInt(state) : 0;
            set(client, achievementId, String.valueOf(made + steps));
        }

        public static void reveal(GoogleApiClient client, String achievementId) {
            if (!STATES.containsKey(achievementId)) set(client, achievementId, "revealed");
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }

        private static void set(GoogleApiClient client, String achievementId, String state) {
            STATES.put(achievementId, state);
            Log.i(TAG, client + " achievement " + achievementId + ": " + state);
        }
    }
}

package net.obdefen.myojiBakumatsu;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app keeps its user databases and its music player in process-wide singletons, which Robolectric
 * does not reset between tests: drop them so each test starts with empty user databases and no music.
 * (The master data is read-only and built from the assets either way, so it is kept.)
 */
final class TestSingletons {

    private TestSingletons() {
    }

    static void reset() {
        for (Class<?> c : new Class<?>[] {MyojiBakumatsuUserData.class, SqliteUserData.class, BgmManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }
}

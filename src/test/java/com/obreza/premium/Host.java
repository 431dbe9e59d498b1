/*
 * Test helpers that start the local API server on a temporary copy of its users file and wait for
 * asynchronous loopj answers. Waiting works by idling the Robolectric main looper again and again.
 * They also read the text of the app's custom toast.
 */
package com.obreza.premium;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import api.ApiServer;

/** What the tests play of the host: the API stand-in, and the main looper that loopj posts to. */
final class Host {
    private Host() {
    }

    /** The API stand-in of stubs/, on a copy of its users file. */
    static ApiServer startApi() throws Exception {
        // A temporary copy lets registration add users without changing the file under stubs.
        Path users = Files.createTempFile("users", ".txt");
        Files.copy(Paths.get("stubs", "api", "users.txt"), users, StandardCopyOption.REPLACE_EXISTING);
        return ApiServer.start(users);
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms give the ten seconds. Sleeping lets the HTTP thread answer, and
        // idling runs the callbacks it posted.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The text of the last toast shown, or null. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The app puts its message in the custom layout's txtvw view, so the text is read from
        // there.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.txtvw)).getText().toString();
    }

    /** Waits for a toast with this text. */
    static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(toast()));
    }
}

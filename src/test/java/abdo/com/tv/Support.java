package abdo.com.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.StandIn;

/** Shared by the tests: the stand-in servers, and waiting on the app's threads. */
final class Support {

    private Support() {}

    /** The running stand-in with the data of stubs/data. */
    static StandIn standIn() throws Exception {
        StandIn standIn = StandIn.start();
        standIn.reset();
        return standIn;
    }

    /** The address of the stand-in's Xtream-style server, as servers.json gives it. */
    static String server(StandIn standIn) {
        return standIn.mediaAddress() + "/get.php?username=demo&password=secret";
    }

    /**
     * Presses a key as the host does: Robolectric's getCurrentFocus only reports what a test sets,
     * so it is set to the view that really holds focus first.
     */
    static boolean press(Activity activity, int keyCode) {
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Lets the app's worker threads end and their posts run, so that none reaches the next test's
     * main looper. Every test class calls it after each test.
     */
    static void settle() {
        waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread ->
                thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith("abdo.com.tv."))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view and returns the activity that the click starts, once it is started. */
    static Intent clickToStart(Activity activity, View view) {
        view.performClick();
        if (!waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null)) {
            throw new AssertionError("no activity started");
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Lets the main looper, the app's worker threads and ExoPlayer run, in short steps, until the
     * condition holds; false after 20 s.
     */
    static boolean waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}

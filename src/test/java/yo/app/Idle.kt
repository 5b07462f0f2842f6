/*
 * Lets tests meet background download threads through Robolectric's paused main looper. idleUntil
 * runs queued posts and moves the looper clock on by 20 ms each round, then sleeps 10 ms to give
 * threads time. awaitPost only waits and leaves whatever was posted queued for a later idle.
 */
package yo.app

import android.os.Looper
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, with its clock moving, until the condition holds, for about 5 s at most:
 * then fails, unless the condition need not hold.
 */
fun idleUntil(mustHold: Boolean = true, condition: () -> Boolean) {
    // 500 rounds give about 5 s of sleep and 10 s of looper time, plus the time the checks take.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    if (mustHold) fail("condition not reached")
}

/** Waits, for about 5 s at most, until a background thread has posted to the main looper. */
fun awaitPost() = repeat(500) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }

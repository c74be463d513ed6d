package ru.obveno.crypto

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.obveno.crypto.update.UpdatePrefs

/** Starts MainActivity as the launcher does and waits until its automatic update check has run. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
    waitFor { UpdatePrefs(it).lastCheck() > 0 }
}

/** Runs the main looper until [condition] holds, while the app's worker threads go on. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(10)
    }
}

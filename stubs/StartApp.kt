/*
 * The app's start here: Robolectric stands in for the phone. It launches MainActivity (with the
 * media stand-ins of robolectric.properties) and prints what the screen shows, its semantics tree.
 * Run it with the README's start command while the stub server is up (mvn starts it).
 */
package com.dradarel.story.stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.dradarel.story.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        println(app.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}

// The start: runs the app under Robolectric as Android starts it (AesoApplication, then the
// launcher MainActivity) with the host's part from Host, prints the texts of the first screen and
// writes a screenshot to target/start-screen.png. Run it with: mvn -q test -Dtest=AppStart
package com.zalrovio.app.start

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.zalrovio.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStart {
    private val host = Host(relayPort = 8765)
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test fun start() {
        val launcher = host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!
        ActivityScenario.launch<MainActivity>(launcher).use { scenario ->
            host.torOn()
            compose.waitForIdle()
            println("== ${launcher.component?.className}: texts on the first screen ==")
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println(it.text) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(android.graphics.Canvas(bitmap))
                val png = File("target/start-screen.png").absoluteFile
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== screenshot: $png ==")
            }
        }
    }
}

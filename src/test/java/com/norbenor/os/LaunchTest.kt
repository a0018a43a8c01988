package com.norbenor.os

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * [start] is also the README's start command: it launches the app through the
 * manifest (a VIEW intent of -Dstart.link when given) and writes target/screen.txt and
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var run: AppRun

    @After fun close() { runCatching { run.scenario.close() } }

    @Test fun start() {
        run = AppRun(compose)
        AppRun.notebook()
        run.start(System.getProperty("start.link")?.takeIf { it.isNotBlank() })
        val text = run.text()
        File("target").mkdirs()
        File("target/screen.txt").writeText(text + "\n")
        run.screenshot(File("target/screen.png"))
        println(text)
        assertTrue(run.page.ready)
    }
}

package com.bralelin.depthhunter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.SoundPool
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import java.io.File

// Screen sizes are chosen from the game's geometry so that no random value decides a test: on a screen
// narrower than 520 px every sub, the torpedo sub and the ship line up.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp-mdpi", shadows = [DepthHunterTest.PoolShadow::class])
class DepthHunterTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var screen: Bitmap
    private var start = 0L

    /** The game's SoundPool is made inside the composable; this keeps hold of it. */
    @Implements(SoundPool::class)
    class PoolShadow : ShadowSoundPool() {
        @Implementation
        override fun load(context: Context, resId: Int, priority: Int): Int {
            // The SoundPool is created inside the composable, so the shadow records itself on its
            // first sound load. The companion holds whichever pool loaded last.
            pool = this
            return super.load(context, resId, priority)
        }
    }

    companion object {
        var pool: PoolShadow? = null
        const val SHIP = 0xFF9E9E9E.toInt()
        const val BOMB = 0xFF181818.toInt()
        const val WATER = 0xFF4FA3E0.toInt()
        const val SUB = 0xFF2EA043.toInt()
        const val TORPEDO_SUB = 0xFFD32F2F.toInt()
    }

    @Before
    fun startClock() {
        // With auto-advance off, game time moves only through playUntil, tap and hold, so every
        // run sees the same frames.
        rule.mainClock.autoAdvance = false
        // The time limits passed to playUntil count from here, not from the clock's zero.
        start = rule.mainClock.currentTime
        draw()
    }

    // A device draws every frame; here the window is drawn after each step, which is where the game learns
    // its size and keeps the ship on screen.
    private fun draw() = rule.runOnUiThread {
        val view = rule.activity.window.decorView
        // The bitmap is sized once from the first layout and reused, because the screen qualifiers
        // fix the size for the whole test.
        if (!::screen.isInitialized) screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
    }

    /** Plays until [ms] of game time, or until [done] says so after a step. */
    private fun playUntil(ms: Long, step: Long = 100, done: () -> Boolean = { false }) {
        // The limit is checked before each step, so the clock can run past ms by up to step - 1.
        while (rule.mainClock.currentTime - start < ms) {
            rule.mainClock.advanceTimeBy(step)
            draw()
            // done is checked after the draw, so it sees the frame that was just produced.
            if (done()) return
        }
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        rule.onNodeWithText(text).performClick()
        // One frame is advanced so the click takes effect before the next check.
        rule.mainClock.advanceTimeByFrame()
    }

    private fun hold(button: String, ms: Long) {
        rule.onNodeWithText(button).performTouchInput { down(center) }
        // playUntil takes time since start, so the elapsed time is added: at 600 ms elapsed,
        // holding for 1000 plays until 1600.
        playUntil(rule.mainClock.currentTime - start + ms)
        rule.onNodeWithText(button).performTouchInput { up() }
    }

    private fun scoreText() =
        rule.onNodeWithText("SCORE", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text

    /** The columns that hold a pixel of [color] on the drawn screen, or null. */
    private fun columns(color: Int): IntRange? {
        val pixels = IntArray(screen.width * screen.height)
        screen.getPixels(pixels, 0, screen.width, 0, 0, screen.width, screen.height)
        // A flat index modulo the width gives the column. Only exact colour matches count, so
        // blended edge pixels are ignored.
        val xs = pixels.indices.filter { pixels[it] == color }.map { it % screen.width }
        return if (xs.isEmpty()) null else xs.min()..xs.max()
    }

    @Test
    @Config(qualifiers = "w411dp-h914dp-xxhdpi")
    fun start() {
        playUntil(3000)
        File("target/depth-hunter.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        for (text in listOf("⚓ DEPTH HUNTER ⚓", "Built by: Kelpforge Studio", "Deep Sea Warfare Command",
                "MISSION 1   TARGET 0/20", "SCORE  0", "HULL  3", "◀", "DROP", "▶")) {
            assertTrue(text, shows(text))
        }
        for (color in listOf(SHIP, WATER, SUB, TORPEDO_SUB)) assertTrue(columns(color) != null)
    }

    @Test
    @Config(qualifiers = "w1100dp-h1000dp-mdpi")
    fun steer() {
        assertEquals(80, columns(SHIP)!!.first)
        hold("▶", 1000)
        assertTrue(columns(SHIP)!!.first > 400)
        hold("◀", 2000)
        // Holding long enough against an edge shows the ship stops at column 0 here and at the
        // last column below.
        assertEquals(0, columns(SHIP)!!.first)
        hold("▶", 2000)
        assertEquals(screen.width - 1, columns(SHIP)!!.last)
    }

    @Test
    fun bomb() {
        tap("DROP")
        playUntil(1000)
        tap("DROP")
        playUntil(2900)
        assertTrue(shows("SCORE  100"))
        assertTrue(shows("MISSION 1   TARGET 1/20"))
    }

    @Test
    @Config(qualifiers = "w5000dp-h1000dp-mdpi")
    fun risingSubs() {
        hold("▶", 13000)
        // One-second steps keep the long run short, at the cost of coarser timing.
        playUntil(71000, step = 1000)
        assertTrue(shows("HULL  3"))
        playUntil(73000, step = 1000)
        assertTrue(shows("HULL  2"))
    }

    @Test
    fun torpedoes() {
        playUntil(5500)
        assertTrue(shows("HULL  2"))
    }

    @Test
    @Config(qualifiers = "w1100dp-h1000dp-mdpi")
    fun missions() {
        // No screen makes a clear certain; nearly every game of 40 s clears, so play again after a loss.
        playUntil(400_000) {
            val cleared = shows("MISSION CLEAR!")
            // After a loss, AGAIN restarts the game; otherwise DROP keeps bombing. Returning true
            // ends the loop on the first clear.
            if (!cleared) tap(if (shows("AGAIN")) "AGAIN" else "DROP")
            cleared
        }
        val clearedAt = rule.mainClock.currentTime - start
        assertTrue(shows("MISSION CLEAR!"))
        assertTrue(shows("Preparing Next Depth..."))
        val score = scoreText()
        // The next mission must start within 1.7 s of the clear, with the score carried over.
        playUntil(clearedAt + 1700)
        assertTrue(shows("MISSION 2   TARGET 0/25"))
        assertEquals(score, scoreText())
    }

    @Test
    fun gameOverAndAgain() {
        tap("DROP")
        playUntil(16000)
        assertTrue(shows("SUBMERGED"))
        assertTrue(shows("SCORE  100"))
        tap("DROP")
        draw()
        // No bomb pixels appear, so a drop after game over does nothing.
        assertEquals(null, columns(BOMB))
        tap("AGAIN")
        assertFalse(shows("SUBMERGED"))
        assertTrue(shows("SCORE  0"))
        assertTrue(shows("HULL  3"))
        assertTrue(shows("MISSION 1   TARGET 0/20"))
    }

    @Test
    fun sounds() {
        tap("DROP")
        playUntil(3000)
        assertEquals(1, pool!!.getResourcePlaybacks(R.raw.bomb_drop).size)
        assertTrue(pool!!.wasResourcePlayed(R.raw.explosion))
    }

    // The rules behind the bomb: the blast reaches past the direct hit, the torpedo sub is worth 250 and
    // each extra sub 150; a bomb that misses is gone once it leaves the bottom, so the next one can drop.
    @Test
    @Config(qualifiers = "w1100dp-h1600dp-mdpi")
    fun oneBlastTakesEverySubInRange() {
        hold("▶", 600)
        playUntil(2100)
        tap("DROP")
        playUntil(6000)
        assertTrue(shows("SCORE  1000"))
        assertTrue(shows("MISSION 1   TARGET 4/20"))
    }

    @Test
    @Config(qualifiers = "w5000dp-h1000dp-mdpi")
    fun aMissedBombLeavesAtTheBottom() {
        hold("▶", 2000)
        tap("DROP")
        playUntil(5500)
        assertTrue(shows("SCORE  0"))
        tap("DROP")
        draw()
        assertTrue(columns(BOMB) != null)
    }
}

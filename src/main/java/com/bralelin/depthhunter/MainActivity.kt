/*
 * Runs a single-screen Compose arcade game. The player's ship moves along the water line and drops
 * one bomb at a time at submarines that climb lane by lane toward the surface. All game state is
 * remembered Compose state inside DepthHunterGame. One frame loop advances bubbles, subs, the
 * torpedo, the bomb and explosions, and a second frame loop moves the ship while an arrow button
 * is held. The Canvas draws from that state and also writes the measured screen size back and
 * clamps shipX, so both loops idle until the first draw has set screenW and screenH. Game over and
 * mission clear are flags that freeze movement and show overlays until restartGame or
 * startNextLevel resets the shared state.
 */
package com.bralelin.depthhunter

import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.random.Random

/**
 * Hosts the game as the activity's Compose content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { DepthHunterGame() }
    }
}

/**
 * Mutable record for a submarine: x and y are the sprite's top-left in canvas pixels, dir is +1 or
 * -1 and multiplies speed (pixels per second), lane 1 is nearest the surface and lane 0 counts as
 * reaching the player, and laneTimer counts seconds toward the next rise. These are plain vars
 * rather than Compose state, so writing them does not by itself schedule a redraw.
 */
class EnemySub(
    var x: Float,
    var y: Float,
    var dir: Float,
    var speed: Float,
    var lane: Int,
    var laneTimer: Float
)

/**
 * A rising bubble; life starts at 1, falls over time, and is used both as the drawn alpha factor
 * and as the removal threshold.
 */
class Bubble(
    var x: Float,
    var y: Float,
    var size: Float,
    var speed: Float,
    var life: Float
)

@Composable
fun DepthHunterGame() {

    val shipPainter = painterResource(R.drawable.player_ship)
    val bombPainter = painterResource(R.drawable.bomb)
    val subPainter = painterResource(R.drawable.sub_basic)
    val torpedoSubPainter = painterResource(R.drawable.sub_torpedo)
    val torpedoPainter = painterResource(R.drawable.torpedo)
    val bgPainter = painterResource(R.drawable.bg_ocean)
    val waterPainter = painterResource(R.drawable.water_surface)

    val explosion1 = painterResource(R.drawable.explosion_1)
    val explosion2 = painterResource(R.drawable.explosion_2)
    val explosion3 = painterResource(R.drawable.explosion_3)
    val explosion4 = painterResource(R.drawable.explosion_4)

    val context = LocalContext.current

    /**
     * Remembered so one pool survives recomposition; at most 8 sounds play at once.
     */
    val soundPool = remember {
        SoundPool.Builder()
            .setMaxStreams(8)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
    }

    /**
     * load returns the id later passed to play; loading is asynchronous, so a play issued before a
     * load completes may be silent.
     */
    val bombDropSound = remember { soundPool.load(context, R.raw.bomb_drop, 1) }
    val explosionSound = remember { soundPool.load(context, R.raw.explosion, 1) }
    val torpedoSound = remember { soundPool.load(context, R.raw.torpedo_launch, 1) }
    val hitPlayerSound = remember { soundPool.load(context, R.raw.hit_player, 1) }
    val levelClearSound = remember { soundPool.load(context, R.raw.level_clear, 1) }
    val gameOverSound = remember { soundPool.load(context, R.raw.game_over, 1) }

    /**
     * Releases the pool when the game leaves composition; the sound ids above are meaningless
     * after this.
     */
    DisposableEffect(Unit) {
        onDispose {
            soundPool.release()
        }
    }

    /**
     * Zero means the Canvas has not measured yet; both frame loops check for it before doing any
     * work.
     */
    var screenW by remember { mutableFloatStateOf(0f) }
    var screenH by remember { mutableFloatStateOf(0f) }

    /**
     * Left edge of the ship in canvas pixels; the Canvas clamps it to the range 0 to width minus
     * 550 on every draw.
     */
    var shipX by remember { mutableFloatStateOf(80f) }

    var bombX by remember { mutableFloatStateOf(0f) }
    /**
     * -100 parks the bomb above the canvas while it is inactive; the torpedo uses the same
     * convention.
     */
    var bombY by remember { mutableFloatStateOf(-100f) }
    var bombActive by remember { mutableStateOf(false) }

    var score by remember { mutableIntStateOf(0) }
    var lives by remember { mutableIntStateOf(3) }
    var level by remember { mutableIntStateOf(1) }
    var levelKills by remember { mutableIntStateOf(0) }
    /**
     * 20 kills on level 1, then 5 more per level (startNextLevel sets 25 on level 2).
     */
    var killTarget by remember { mutableIntStateOf(20) }

    var gameOver by remember { mutableStateOf(false) }
    var levelClear by remember { mutableStateOf(false) }
    /**
     * Seconds the clear overlay has been shown; the main loop starts the next level once it passes
     * 1.6.
     */
    var levelClearTimer by remember { mutableFloatStateOf(0f) }

    var explosionActive by remember { mutableStateOf(false) }
    var explosionX by remember { mutableFloatStateOf(0f) }
    var explosionY by remember { mutableFloatStateOf(0f) }
    /**
     * Drives the four-frame explosion sprite at 0.08 s per frame; the main loop ends the explosion
     * after 0.32 s.
     */
    var explosionTimer by remember { mutableFloatStateOf(0f) }

    /**
     * The single torpedo-firing sub. The state holder is never reassigned; the loop and
     * resetTorpedoSub mutate its fields in place.
     */
    var torpedoSub by remember {
        mutableStateOf(
            EnemySub(
                x = 120f,
                y = 800f,
                dir = -1f,
                speed = 42f,
                lane = 5,
                laneTimer = 0f
            )
        )
    }

    var torpedoX by remember { mutableFloatStateOf(0f) }
    var torpedoY by remember { mutableFloatStateOf(-100f) }
    var torpedoActive by remember { mutableStateOf(false) }
    /**
     * Seconds until the next torpedo launch; the first launch comes 2.6 s into play.
     */
    var torpedoCooldown by remember { mutableFloatStateOf(2.6f) }

    /**
     * The arrow buttons act through their pressed state, so the ship moves for as long as a button
     * is held rather than once per click.
     */
    val leftInteraction = remember { MutableInteractionSource() }
    val rightInteraction = remember { MutableInteractionSource() }
    val leftPressed by leftInteraction.collectIsPressedAsState()
    val rightPressed by rightInteraction.collectIsPressedAsState()

    /**
     * Three basic subs that are reused forever: a kill or a surfacing respawns the same object
     * through resetEnemy.
     */
    val enemies = remember {
        mutableStateListOf(
            EnemySub(40f, 650f, 1f, 35f, 5, 0f),
            EnemySub(220f, 760f, -1f, 45f, 4, 0f),
            EnemySub(360f, 900f, 1f, 32f, 5, 0f)
        )
    }

    /**
     * Capped at 100 entries by spawnBubble.
     */
    val bubbles = remember { mutableStateListOf<Bubble>() }

    val density = LocalDensity.current

    /**
     * Surface line at 34% of the canvas height; the Canvas computes the same value when it draws.
     */
    fun waterY(): Float = screenH * 0.34f

    // Lane 1 sits just below the surface; higher lanes are deeper.
    fun laneY(lane: Int): Float {
        // Example: with screenH 2000, waterY is 680, top is 760, availableHeight is 1000 and gap
        // is 250, so lane 5 sits at 1760. On short screens the gap never drops below 95.
        val top = waterY() + 80f
        val availableHeight = screenH - waterY() - 320f
        val gap = (availableHeight / 4f).coerceAtLeast(95f)
        return top + ((lane - 1) * gap)
    }

    /**
     * Extra pixels per second added to sub and torpedo speeds, for example +8 on level 3.
     */
    fun levelSpeedBonus(): Float = (level - 1) * 4f

    /**
     * Seconds a sub stays in one lane: 18 on level 1, 12.6 on level 10, and the floor of 8 from
     * level 18 on (18 − 17 × 0.6 = 7.8).
     */
    fun riseInterval(): Float = (18f - ((level - 1) * 0.6f)).coerceAtLeast(8f)

    /**
     * Plays once with equal left and right volume, priority 1, no looping and normal rate.
     */
    fun playSound(soundId: Int, volume: Float = 1f) {
        soundPool.play(soundId, volume, volume, 1, 0, 1f)
    }

    /**
     * Each bubble gets a jitter of −12..12 px in x and −8..8 px in y, a radius of 4..9 and a speed
     * of 18..44 px/s, because nextInt excludes its upper bound. The cap is checked per bubble, so
     * a large burst is cut short once the list reaches 100.
     */
    fun spawnBubble(x: Float, y: Float, count: Int = 1) {
        repeat(count) {
            if (bubbles.size < 100) {
                bubbles.add(
                    Bubble(
                        x = x + Random.nextInt(-12, 13),
                        y = y + Random.nextInt(-8, 9),
                        size = Random.nextInt(4, 10).toFloat(),
                        speed = Random.nextInt(18, 45).toFloat(),
                        life = 1f
                    )
                )
            }
        }
    }

    fun resetEnemy(enemy: EnemySub) {
        // The floor of 180 keeps nextInt's range non-empty on narrow canvases, since nextInt
        // throws when the upper bound is not above the lower one; with screenW 1080 the range is
        // 20 to 540.
        val maxX = (screenW - 540f).toInt().coerceAtLeast(180)

        enemy.x = Random.nextInt(20, maxX).toFloat()
        // New subs start in lane 3, 4 or 5, so they need several rise intervals to reach the
        // surface.
        enemy.lane = Random.nextInt(3, 6)
        enemy.y = laneY(enemy.lane)
        enemy.dir = if (Random.nextBoolean()) 1f else -1f
        enemy.speed = Random.nextInt(28, 58).toFloat() + levelSpeedBonus()
        enemy.laneTimer = 0f
    }

    fun resetTorpedoSub() {
        // The torpedo sub starts only in lane 4 or 5.
        val maxX = (screenW - 580f).toInt().coerceAtLeast(180)

        torpedoSub.x = Random.nextInt(20, maxX).toFloat()
        torpedoSub.lane = Random.nextInt(4, 6)
        torpedoSub.y = laneY(torpedoSub.lane)
        torpedoSub.dir = if (Random.nextBoolean()) 1f else -1f
        torpedoSub.speed = Random.nextInt(30, 62).toFloat() + levelSpeedBonus()
        torpedoSub.laneTimer = 0f

        // Resetting also cancels any torpedo in flight. The cooldown is 2.88 s on level 1 and
        // reaches its floor of 1.2 s at level 15.
        torpedoActive = false
        torpedoCooldown = (3f - (level * 0.12f)).coerceAtLeast(1.2f)
    }

    /**
     * A basic sub that climbed past lane 1 costs a life. The explosion and bubbles are placed
     * relative to the sub's sprite before resetEnemy moves it away, which is why resetEnemy must
     * come after them.
     */
    fun enemyReachedTop(enemy: EnemySub) {
        lives -= 1
        playSound(hitPlayerSound)

        explosionActive = true
        explosionX = enemy.x + 170f
        explosionY = enemy.y + 20f
        explosionTimer = 0f
        spawnBubble(enemy.x + 260f, enemy.y + 130f, 18)

        resetEnemy(enemy)

        // Checked after the respawn, so the sub is already back in a deep lane when the game-over
        // overlay appears.
        if (lives <= 0) {
            playSound(gameOverSound)
            gameOver = true
        }
    }

    /**
     * Same penalty for the torpedo sub, using offsets for its larger 560×280 sprite.
     */
    fun torpedoSubReachedTop() {
        lives -= 1
        playSound(hitPlayerSound)

        explosionActive = true
        explosionX = torpedoSub.x + 180f
        explosionY = torpedoSub.y + 20f
        explosionTimer = 0f
        spawnBubble(torpedoSub.x + 280f, torpedoSub.y + 140f, 22)

        resetTorpedoSub()

        if (lives <= 0) {
            playSound(gameOverSound)
            gameOver = true
        }
    }

    /**
     * One bomb can score several kills. Once levelKills reaches the target, the bomb and torpedo
     * are cleared and parked offscreen, and the clear flag halts movement. levelKills can
     * overshoot the target.
     */
    fun addKill(points: Int, kills: Int) {
        score += points
        levelKills += kills

        if (levelKills >= killTarget) {
            playSound(levelClearSound)
            levelClear = true
            levelClearTimer = 0f
            bombActive = false
            torpedoActive = false
            bombY = -100f
            torpedoY = -100f
        }
    }

    /**
     * Called by the main loop after the clear pause. Score and lives carry over, while every sub
     * is respawned with the new level's speed bonus and torpedo cooldown.
     */
    fun startNextLevel() {
        level += 1
        levelKills = 0
        killTarget = 20 + ((level - 1) * 5)
        levelClear = false

        enemies.forEach { resetEnemy(it) }
        resetTorpedoSub()
    }

    /**
     * Called from the AGAIN button. It restores level-1 counters and respawns all subs; because
     * level is set first, the resets use level-1 speeds.
     */
    fun restartGame() {
        score = 0
        lives = 3
        level = 1
        levelKills = 0
        killTarget = 20
        gameOver = false
        levelClear = false
        bombActive = false
        torpedoActive = false
        bombY = -100f
        torpedoY = -100f
        bubbles.clear()

        enemies.forEach { resetEnemy(it) }
        resetTorpedoSub()
    }

    /**
     * Keyed on both pressed flags, so each press or release cancels this coroutine and starts a
     * new one with lastTime at zero. That makes the first frame after a change have a delta of 0.
     */
    LaunchedEffect(leftPressed, rightPressed) {
        var lastTime = 0L

        while (true) {
            withFrameNanos { frameTime ->
                if (lastTime == 0L) lastTime = frameTime

                // Frame time is in nanoseconds, so delta is in seconds and movement stays
                // frame-rate independent; at 360 px/s, a 16 ms frame moves the ship about 5.8 px.
                val delta = (frameTime - lastTime) / 1_000_000_000f
                lastTime = frameTime

                if (!gameOver && !levelClear && screenW > 0f) {
                    val shipSpeed = 360f

                    if (leftPressed) shipX -= shipSpeed * delta
                    if (rightPressed) shipX += shipSpeed * delta
                }
            }
        }
    }

    /**
     * The main game loop is launched once and runs for the life of the composition.
     */
    LaunchedEffect(Unit) {
        var lastTime = 0L
        var bubbleTimer = 0f

        while (true) {
            withFrameNanos { frameTime ->
                if (lastTime == 0L) lastTime = frameTime

                val delta = (frameTime - lastTime) / 1_000_000_000f
                lastTime = frameTime

                // lastTime is already updated, so the first measured frame does not get a large
                // delta.
                if (screenW <= 0f || screenH <= 0f) return@withFrameNanos

                bubbleTimer += delta

                // Iterates in reverse so removeAt does not shift elements that have not been
                // visited yet.
                for (i in bubbles.indices.reversed()) {
                    val b = bubbles[i]

                    b.y -= b.speed * delta
                    // A bubble fades out after about 1.33 s (1 / 0.75) unless it reaches the
                    // surface first.
                    b.life -= delta * 0.75f

                    if (b.life <= 0f || b.y < waterY()) {
                        bubbles.removeAt(i)
                    }
                }

                // About every 0.14 s, each sub leaves a trail bubble at the end of its sprite that
                // trails its heading: x+20 when moving right, x+500 (or x+540 for the torpedo sub)
                // when moving left.
                if (bubbleTimer > 0.14f && !gameOver && !levelClear) {
                    bubbleTimer = 0f

                    enemies.forEach { enemy ->
                        spawnBubble(
                            enemy.x + if (enemy.dir > 0f) 20f else 500f,
                            enemy.y + 120f
                        )
                    }

                    spawnBubble(
                        torpedoSub.x + if (torpedoSub.dir > 0f) 20f else 540f,
                        torpedoSub.y + 130f
                    )

                    if (bombActive) {
                        spawnBubble(bombX + 57f, bombY + 90f, 2)
                    }

                    if (torpedoActive) {
                        spawnBubble(torpedoX + 67f, torpedoY + 210f, 2)
                    }
                }

                // The pause runs even though movement is frozen. startNextLevel clears levelClear,
                // so movement resumes in this same frame.
                if (levelClear) {
                    levelClearTimer += delta

                    if (levelClearTimer > 1.6f) {
                        startNextLevel()
                    }
                }

                if (!gameOver && !levelClear) {
                    enemies.forEach { enemy ->
                        enemy.x += enemy.dir * enemy.speed * delta
                        // y is rederived from lane on every frame, so a lane change or a resize
                        // takes effect at once.
                        enemy.y = laneY(enemy.lane)

                        if (enemy.x <= 0f) {
                            enemy.x = 0f
                            enemy.dir = 1f
                        }

                        // 520 is the sub sprite width, so the bounce keeps the whole sprite on the
                        // canvas.
                        if (enemy.x >= screenW - 520f) {
                            enemy.x = screenW - 520f
                            enemy.dir = -1f
                        }

                        enemy.laneTimer += delta

                        // A sub rises one lane per interval. Lane 0 triggers enemyReachedTop,
                        // which respawns the sub in a deep lane.
                        if (enemy.laneTimer >= riseInterval()) {
                            enemy.laneTimer = 0f
                            enemy.lane -= 1

                            if (enemy.lane <= 0) {
                                enemyReachedTop(enemy)
                            }
                        }
                    }

                    torpedoSub.x += torpedoSub.dir * torpedoSub.speed * delta
                    torpedoSub.y = laneY(torpedoSub.lane)

                    if (torpedoSub.x <= 0f) {
                        torpedoSub.x = 0f
                        torpedoSub.dir = 1f
                    }

                    if (torpedoSub.x >= screenW - 560f) {
                        torpedoSub.x = screenW - 560f
                        torpedoSub.dir = -1f
                    }

                    torpedoSub.laneTimer += delta

                    // The torpedo sub rises 1.2 s slower per lane than the basic subs.
                    if (torpedoSub.laneTimer >= riseInterval() + 1.2f) {
                        torpedoSub.laneTimer = 0f
                        torpedoSub.lane -= 1

                        if (torpedoSub.lane <= 0) {
                            torpedoSubReachedTop()
                        }
                    }

                    torpedoCooldown -= delta

                    // Only one torpedo can be in flight. It launches from near the sub's
                    // horizontal middle, and the next cooldown is 3..5 s minus 0.12 s per level,
                    // never below 1 s.
                    if (!torpedoActive && torpedoCooldown <= 0f) {
                        torpedoActive = true
                        playSound(torpedoSound, 0.85f)

                        torpedoX = torpedoSub.x + 260f
                        torpedoY = torpedoSub.y - 20f
                        torpedoCooldown = (Random.nextInt(3, 6) - (level * 0.12f)).coerceAtLeast(1f)
                    }

                    if (torpedoActive) {
                        // The torpedo climbs at 290 px/s plus the level bonus.
                        torpedoY -= (290f + levelSpeedBonus()) * delta

                        // This equals the ship's top edge in the Canvas. With water at 680, the
                        // hull band spans torpedoY 640 to 745, and the horizontal test compares
                        // the torpedo centre (67 is half of 135) with the ship centre (275 is half
                        // of 550).
                        val targetY = waterY() - 85f

                        // The torpedo tip must reach the ship's hull band to count as a hit.
                        val hitPlayer =
                            abs(torpedoX + 67f - (shipX + 275f)) < 135f &&
                                    torpedoY <= targetY + 150f &&
                                    torpedoY >= targetY + 45f

                        if (hitPlayer) {
                            lives -= 1
                            playSound(hitPlayerSound)
                            torpedoActive = false
                            torpedoY = -100f

                            explosionActive = true
                            // 85 and 72 are about half the 170×145 explosion sprite, which centres
                            // the blast on the impact point.
                            explosionX = torpedoX + 67f - 85f
                            explosionY = targetY + 150f - 72f
                            explosionTimer = 0f
                            spawnBubble(shipX + 275f, targetY + 150f, 14)

                            if (lives <= 0) {
                                playSound(gameOverSound)
                                gameOver = true
                            }
                        }

                        // -270 is the torpedo's height, so it is dropped only once it has fully
                        // left the top of the canvas.
                        if (torpedoY < -270f) {
                            torpedoActive = false
                            torpedoY = -100f
                        }
                    }

                    if (bombActive) {
                        // The bomb sinks at 195 px/s; 57 is half its 114 px size, so these are its
                        // centre coordinates.
                        bombY += 195f * delta

                        val bombCenterX = bombX + 57f
                        val bombCenterY = bombY + 57f

                        val directTargets = mutableListOf<EnemySub>()

                        for (enemy in enemies) {
                            // 260 and 130 are half the 520×260 sub sprite. The direct-hit box
                            // reaches 220 px horizontally and 120 px vertically from that centre.
                            val targetX = enemy.x + 260f
                            val targetY = enemy.y + 130f

                            val hit =
                                abs(bombCenterX - targetX) < 220f &&
                                        abs(bombCenterY - targetY) < 120f

                            if (hit) directTargets.add(enemy)
                        }

                        // The torpedo sub's centre is offset by half its 560×280 sprite, and its
                        // box is slightly larger.
                        val torpedoTargetX = torpedoSub.x + 280f
                        val torpedoTargetY = torpedoSub.y + 140f

                        val torpedoDirectHit =
                            abs(bombCenterX - torpedoTargetX) < 235f &&
                                    abs(bombCenterY - torpedoTargetY) < 125f

                        // A direct hit detonates the bomb; the wider blast then catches nearby subs too.
                        if (directTargets.isNotEmpty() || torpedoDirectHit) {
                            // The blast box is wider than the direct-hit box, so every directly
                            // hit sub is also caught by the blast. Example: two basic subs plus
                            // the torpedo sub give 3 targets, a combo bonus of (3−1)×150 = 300,
                            // and a total of 200 + 250 + 300 = 750 points.
                            val blastX = 330f
                            val blastY = 180f

                            val enemyHits = enemies.filter { enemy ->
                                val targetX = enemy.x + 260f
                                val targetY = enemy.y + 130f

                                abs(bombCenterX - targetX) < blastX &&
                                        abs(bombCenterY - targetY) < blastY
                            }

                            val torpedoChainHit =
                                abs(bombCenterX - torpedoTargetX) < blastX &&
                                        abs(bombCenterY - torpedoTargetY) < blastY

                            val totalTargets = enemyHits.size + if (torpedoChainHit) 1 else 0
                            val comboBonus = if (totalTargets > 1) (totalTargets - 1) * 150 else 0

                            val gained =
                                (enemyHits.size * 100) +
                                        (if (torpedoChainHit) 250 else 0) +
                                        comboBonus

                            playSound(explosionSound)
                            bombActive = false
                            bombY = -100f

                            explosionActive = true
                            explosionX = bombCenterX - 85f
                            explosionY = bombCenterY - 75f
                            explosionTimer = 0f

                            // Bubbles are spawned before each reset because the reset moves the
                            // sub away from where it was hit.
                            for (enemy in enemyHits) {
                                spawnBubble(enemy.x + 260f, enemy.y + 130f, 20)
                                resetEnemy(enemy)
                            }

                            if (torpedoChainHit) {
                                spawnBubble(torpedoSub.x + 280f, torpedoSub.y + 140f, 24)
                                resetTorpedoSub()
                            }

                            // Runs after the resets, so if this kill clears the level, the subs
                            // are already respawned when the overlay appears.
                            addKill(gained, totalTargets)
                        }

                        // A bomb that sinks past the bottom without a hit is simply lost.
                        if (bombY > screenH) {
                            bombActive = false
                            bombY = -100f
                        }
                    }
                }

                // The explosion timer keeps running during game over or level clear, so a running
                // animation still finishes.
                if (explosionActive) {
                    explosionTimer += delta

                    if (explosionTimer > 0.32f) {
                        explosionActive = false
                        explosionTimer = 0f
                    }
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF061A2E)),
        contentAlignment = Alignment.TopStart
    ) {

        Image(
            painter = bgPainter,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // The bottom padding reserves space for the control row, so size measures only the play
        // area above it.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 90.dp)
        ) {
            // Writing these back from the draw phase is what feeds waterY, laneY and the respawn
            // ranges in the loops.
            screenW = size.width
            screenH = size.height

            // These sizes match the hard-coded offsets in the game loop, for example the ship
            // centre at 275 and the sub centre at 260,130.
            val shipW = 550f
            val shipH = 275f
            val bombSize = 114f

            val enemyW = 520f
            val enemyH = 260f

            val enemyTorpedoSubW = 560f
            val enemyTorpedoSubH = 280f

            val torpedoW = 135f
            val torpedoH = 270f

            val explosionW = 170f
            val explosionH = 145f

            // Must match waterY(), or hits and drawing would disagree.
            val water = size.height * 0.34f

            val shipY = water - 85f

            // Clamping here keeps the whole ship on screen and also bounds the position that the
            // torpedo hit test reads.
            if (shipX < 0f) shipX = 0f
            if (shipX > size.width - shipW) shipX = size.width - shipW

            // Bubbles are drawn first so every sprite covers them, and their alpha fades with
            // life.
            bubbles.forEach { bubble ->
                drawCircle(
                    color = Color.White.copy(alpha = 0.55f * bubble.life.coerceIn(0f, 1f)),
                    radius = bubble.size,
                    center = Offset(bubble.x, bubble.y)
                )
            }

            translate(shipX, shipY) {
                with(shipPainter) {
                    draw(Size(shipW, shipH))
                }
            }

            // The 40 px water strip is drawn after the ship so it overlaps the ship's lower part
            // at the surface line.
            translate(0f, water) {
                with(waterPainter) {
                    draw(Size(size.width, 40f))
                }
            }

            if (bombActive) {
                translate(bombX, bombY) {
                    with(bombPainter) {
                        draw(Size(bombSize, bombSize))
                    }
                }
            }

            enemies.forEach { enemy ->
                translate(enemy.x, enemy.y) {
                    with(subPainter) {
                        draw(Size(enemyW, enemyH))
                    }
                }
            }

            translate(torpedoSub.x, torpedoSub.y) {
                with(torpedoSubPainter) {
                    draw(Size(enemyTorpedoSubW, enemyTorpedoSubH))
                }
            }

            if (torpedoActive) {
                translate(torpedoX, torpedoY) {
                    with(torpedoPainter) {
                        draw(Size(torpedoW, torpedoH))
                    }
                }
            }

            if (explosionActive) {
                // Selects one of four frames by elapsed time, in 0.08 s steps.
                val explosionImage = when {
                    explosionTimer < 0.08f -> explosion1
                    explosionTimer < 0.16f -> explosion2
                    explosionTimer < 0.24f -> explosion3
                    else -> explosion4
                }

                translate(explosionX, explosionY) {
                    with(explosionImage) {
                        draw(Size(explosionW, explosionH))
                    }
                }
            }
        }

        // The HUD text recomposes from the score, level, kill and lives state.
        Text(
            text = "SCORE  $score",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 16.dp, top = 118.dp),
            color = Color(0xFFB8F3FF),
            fontSize = 16.sp
        )

        Text(
            text = "⚓ DEPTH HUNTER ⚓",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 12.dp),
            color = Color(0xFF8BE9FF),
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold
        )

        Text(
            text = "Built by: Kelpforge Studio",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 48.dp),
            color = Color(0xFFB8D7E8),
            fontSize = 13.sp
        )

        Text(
            text = "Deep Sea Warfare Command",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 68.dp),
            color = Color(0xFF6FA7C9),
            fontSize = 12.sp
        )

        Text(
            text = "MISSION $level   TARGET $levelKills/$killTarget",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 88.dp),
            color = Color(0xFFD6F7FF),
            fontSize = 14.sp
        )

        Text(
            text = "HULL  $lives",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 118.dp, end = 16.dp),
            color = Color(0xFFFFE0A3),
            fontSize = 16.sp
        )

        // Shown for the 1.6 s pause before startNextLevel runs.
        if (levelClear) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0xDD001A2E))
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "MISSION CLEAR!",
                    color = Color(0xFF8BE9FF),
                    fontSize = 22.sp
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Preparing Next Depth...",
                    color = Color(0xFFD6F7FF),
                    fontSize = 14.sp
                )
            }
        }

        // The game loop keeps running but freezes movement until AGAIN calls restartGame.
        if (gameOver) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0xDD000000))
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "SUBMERGED",
                    color = Color(0xFFFFB3B3),
                    fontSize = 24.sp
                )
                Spacer(modifier = Modifier.height(12.dp))
                Button(onClick = { restartGame() }) {
                    Text("AGAIN")
                }
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color(0xDD021827))
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {

            // The click handler does nothing; movement comes from the pressed state of
            // leftInteraction, which the ship loop reads.
            Button(
                onClick = { },
                interactionSource = leftInteraction
            ) {
                Text("◀")
            }

            // Allows one bomb at a time, and only during play. The bomb starts just below the
            // surface near the middle of the ship.
            Button(
                onClick = {
                    if (!bombActive && !gameOver && !levelClear) {
                        bombActive = true
                        playSound(bombDropSound, 0.80f)
                        bombX = shipX + 235f
                        bombY = waterY() + 8f
                    }
                }
            ) {
                Text("DROP")
            }

            Button(
                onClick = { },
                interactionSource = rightInteraction
            ) {
                Text("▶")
            }
        }
    }
}

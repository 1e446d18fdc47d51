/*
 * Draws a custom startup loading screen: a background image cropped to fill the display, a brand
 * label, and an animated progress bar driven by the FML ProgressManager bar stack. All state is
 * static and persists between calls, and each drawProgress call advances the smoothing and effect
 * timers from System.nanoTime. readProgressState reduces the nested bars to an absolute fraction
 * and a ceiling. smoothProgress eases a displayed value toward them and feeds
 * updateProgressEffects, whose boost and velocity drive the glow drawn by drawProgressEffects.
 * configure sets the window icon and a title built from the session user name.
 */
package ru.gartazo.betterstart.core;

import cpw.mods.fml.common.ProgressManager;
import cpw.mods.fml.common.ProgressManager.ProgressBar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public final class BetterStartSplash {
    private static final Logger LOG = LogManager.getLogger("betterstart");
    private static final String SPLASH_RESOURCE = "/assets/betterstart/textures/gui/splash.png";

    private static final int FONT_COLOR = 0xf4ecdc;
    private static final int BAR_BORDER_COLOR = 0x28343a;
    private static final int BAR_COLOR = 0xd27a22;
    private static final int BAR_BACKGROUND_COLOR = 0x10161a;
    private static final int BAR_SHADOW_COLOR = 0x020405;
    private static final int BAR_EDGE_COLOR = 0x64706d;
    private static final int BAR_GLOW_COLOR = 0xf1a23a;
    private static final int BAR_HIGHLIGHT_COLOR = 0xf7d08a;
    private static final int BAR_WAKE_COLOR = 0xffe2a8;
    private static final int BAR_SCAN_COLOR = 0xfff0c2;
    private static final int STATUS_SHADOW_COLOR = 0x020405;
    private static final int STATUS_MUTED_COLOR = 0xb7c0ba;
    private static final int PERCENT_COLOR = 0xfff1d1;
    private static final String BRAND_TEXT = "STALKER V4";
    private static final float BRAND_SCALE = 1.8f;
    private static final float MIN_BAR_WIDTH = 360.0f;
    private static final float MAX_BAR_WIDTH = 620.0f;
    private static final float BAR_HEIGHT = 16.0f;
    private static final float TEXT_SCALE = 2.0f;
    private static final float PERCENT_SCALE = 1.8f;
    /**
     * Upper bounds applied while loading is still running, so the bar never looks full and the
     * label never reads above 99%.
     */
    private static final float ACTIVE_PROGRESS_CAP = 0.992f;
    private static final int ACTIVE_PERCENT_CAP = 99;
    /**
     * Tuning for smoothProgress. Smoothing and idle ease are exponential rates per second; the
     * frame cap limits how far a single call can jump after a stall.
     */
    private static final float PROGRESS_SMOOTHING = 8.0f;
    private static final float PROGRESS_IDLE_EASE = 0.18f;
    private static final float PROGRESS_MIN_ADVANCE_PER_SECOND = 0.018f;
    private static final float PROGRESS_MAX_FRAME_SECONDS = 0.1f;
    private static final float PROGRESS_EPSILON = 0.0001f;
    private static final float EFFECT_SHIMMER_SPEED = 132.0f;
    private static final float EFFECT_TICK_SPEED = 54.0f;
    private static final float EFFECT_TICK_SPACING = 42.0f;
    private static final float EFFECT_TICK_WIDTH = 9.0f;
    private static final float EFFECT_BOOST_GAIN = 1.65f;
    private static final float EFFECT_BOOST_DECAY = 4.2f;
    private static final float EFFECT_PULSE_SPEED = 15.0f;

    /**
     * Guards configure so the icon and title are applied only on the first call.
     */
    private static boolean configured;
    private static boolean progressWarningLogged;
    /**
     * Zero means the splash texture has not been uploaded yet; bindSplashTexture loads it lazily
     * on first use.
     */
    private static int textureId;
    private static int textureWidth;
    private static int textureHeight;
    /**
     * Smoothing state: displayedProgress is what the bar shows, lastAbsoluteProgress is the
     * highest raw target seen so far, and lastRawProgressNanos marks when that target last rose.
     */
    private static float displayedProgress;
    private static float lastAbsoluteProgress;
    private static float progressVelocity;
    /**
     * Decaying 0..1 intensity raised by sudden speed-ups of the displayed progress; it scales the
     * cap glow and trail effects.
     */
    private static float progressBoost;
    private static long lastProgressNanos;
    private static long lastRawProgressNanos;
    /**
     * Zero until the first effect frame, which becomes the time origin for the shimmer, tick and
     * pulse animations.
     */
    private static long effectStartNanos;

    private BetterStartSplash() {
    }

    /**
     * Idempotent; later calls return at once.
     */
    public static void configure() {
        if (configured) {
            return;
        }
        configured = true;
        BetterStartWindowIcon.apply();
        updateWindowTitle();
    }

    /**
     * The texture argument is not read; the bundled splash image is used instead.
     */
    public static void drawBackground(Object texture, int displayWidth, int displayHeight) {
        if (displayWidth <= 0 || displayHeight <= 0) {
            return;
        }

        try {
            bindSplashTexture();

            // Crops texture coordinates so the image covers the display without stretching.
            // Example: a 1920x1080 image (aspect 1.78) on a 4:3 screen (1.33) takes the else
            // branch, visibleWidth 0.75, so u runs 0.125..0.875 and the sides are cut off equally.
            float sourceAspect = (float) textureWidth / (float) Math.max(1, textureHeight);
            float screenAspect = (float) displayWidth / (float) displayHeight;
            float u0 = 0.0f;
            float v0 = 0.0f;
            float u1 = 1.0f;
            float v1 = 1.0f;

            if (screenAspect > sourceAspect) {
                float visibleHeight = sourceAspect / screenAspect;
                v0 = (1.0f - visibleHeight) * 0.5f;
                v1 = 1.0f - v0;
            } else if (screenAspect < sourceAspect) {
                float visibleWidth = screenAspect / sourceAspect;
                u0 = (1.0f - visibleWidth) * 0.5f;
                u1 = 1.0f - u0;
            }

            // The quad is centred on (320, 240) and spans the full display size, so it covers the
            // screen wherever that point lies.
            float left = 320.0f - displayWidth * 0.5f;
            float right = 320.0f + displayWidth * 0.5f;
            float top = 240.0f - displayHeight * 0.5f;
            float bottom = 240.0f + displayHeight * 0.5f;

            GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(u0, v0); GL11.glVertex2f(left, top);
            GL11.glTexCoord2f(u0, v1); GL11.glVertex2f(left, bottom);
            GL11.glTexCoord2f(u1, v1); GL11.glVertex2f(right, bottom);
            GL11.glTexCoord2f(u1, v0); GL11.glVertex2f(right, top);
            GL11.glEnd();
            GL11.glDisable(GL11.GL_TEXTURE_2D);
        } catch (Exception exception) {
            LOG.warn("Failed to draw BetterStart splash background", exception);
        }
    }

    /**
     * Alpha is picked by exact match against three bar colour constants; any other colour is drawn
     * fully opaque.
     */
    public static void setSplashColor(int color) {
        float alpha = 1.0f;
        if (color == BAR_BACKGROUND_COLOR) {
            alpha = 0.66f;
        } else if (color == BAR_COLOR) {
            alpha = 0.84f;
        } else if (color == BAR_BORDER_COLOR) {
            alpha = 0.88f;
        }
        GL11.glColor4f(((color >> 16) & 0xff) / 255.0f,
                ((color >> 8) & 0xff) / 255.0f,
                (color & 0xff) / 255.0f,
                alpha);
    }

    public static int getFontColor() {
        return FONT_COLOR;
    }

    /**
     * Falls back to the brand text alone when there is no instance, no session, or a blank user
     * name; otherwise the name comes first.
     */
    public static String getWindowTitle(Minecraft minecraft) {
        if (minecraft == null) {
            return BRAND_TEXT;
        }

        Session session = minecraft.func_110432_I();
        String username = session == null ? "" : sanitize(session.func_111285_a());
        return username.length() == 0 ? BRAND_TEXT : username + " | " + BRAND_TEXT;
    }

    private static void updateWindowTitle() {
        try {
            Display.setTitle(getWindowTitle(Minecraft.func_71410_x()));
        } catch (Exception exception) {
            LOG.warn("Failed to update BetterStart window title", exception);
        }
    }

    /**
     * The passed title is discarded and the title is rebuilt from the session, so callers cannot
     * override it.
     */
    public static void setWindowTitle(String ignoredTitle) {
        updateWindowTitle();
    }

    /**
     * Draws the brand even when no progress bar exists; the bar, status and percentage appear only
     * when ProgressManager has at least one bar.
     */
    public static void drawProgress(FontRenderer fontRenderer, int displayWidth, int displayHeight) {
        if (fontRenderer == null || displayWidth <= 0 || displayHeight <= 0) {
            return;
        }

        try {
            drawBrand(fontRenderer, displayWidth, displayHeight);

            ProgressState state = readProgressState();
            if (!state.hasProgress) {
                return;
            }

            float visibleProgress = smoothProgress(state);
            // Width is 52% of the display clamped to 360..620, then limited to the display minus
            // 96 (but not below 240). Example: a 400-wide display gives 208, raised to 360, then
            // cut to 304.
            float barWidth = clamp(displayWidth * 0.52f, MIN_BAR_WIDTH, MAX_BAR_WIDTH);
            barWidth = Math.min(barWidth, Math.max(240.0f, displayWidth - 96.0f));
            float barX = 320.0f - barWidth * 0.5f;
            // Sits 78 units above the bottom edge of the display, measured from the same centred
            // frame as the background.
            float barY = 240.0f + displayHeight * 0.5f - 78.0f;
            float statusY = barY - 26.0f;
            // At least 2 units wide, so a sliver of fill shows even at zero progress; 8 units are
            // the inner inset on both sides.
            float fillWidth = Math.max(2.0f, (barWidth - 8.0f) * visibleProgress);
            // Rounded percentage capped at 99, so a smoothed value of 0.992 reads 99% rather than
            // 100%.
            String percent = Integer.toString(Math.min(ACTIVE_PERCENT_CAP, Math.round(visibleProgress * 100.0f))) + "%";
            float percentWidth = getScaledWidth(fontRenderer, percent, PERCENT_SCALE);
            // The status is shortened to leave room for the percentage on the same line plus a
            // 24-unit gap.
            String status = trimToScaledWidth(fontRenderer, state.status, barWidth - percentWidth - 24.0f, TEXT_SCALE);
            float capX = barX + 4.0f + Math.max(0.0f, fillWidth - 1.0f);
            float capAlpha = clamp(0.62f + progressBoost * 0.34f, 0.0f, 1.0f);
            // Blending is turned off again afterwards only if it was off on entry, restoring the
            // caller's blend state.
            boolean blendWasEnabled = GL11.glIsEnabled(GL11.GL_BLEND);

            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

            // Layers are painted back to front: shadow, edge, border, track, fill, animated
            // effects, top highlight, then the glowing cap; reordering would hide the effects
            // under opaque layers.
            drawRect(barX - 9.0f, barY - 7.0f, barWidth + 18.0f, BAR_HEIGHT + 15.0f, BAR_SHADOW_COLOR, 0.42f);
            drawRect(barX - 1.0f, barY - 1.0f, barWidth + 2.0f, BAR_HEIGHT + 2.0f, BAR_EDGE_COLOR, 0.45f);
            drawRect(barX, barY, barWidth, BAR_HEIGHT, BAR_BORDER_COLOR, 0.86f);
            drawRect(barX + 2.0f, barY + 2.0f, barWidth - 4.0f, BAR_HEIGHT - 4.0f, BAR_BACKGROUND_COLOR, 0.82f);
            drawRect(barX + 4.0f, barY + 4.0f, fillWidth, BAR_HEIGHT - 8.0f, BAR_COLOR, 0.92f);
            drawProgressEffects(barX, barY, barWidth, fillWidth, capX);
            drawRect(barX + 4.0f, barY + 4.0f, fillWidth, 2.0f, BAR_HIGHLIGHT_COLOR, 0.34f);
            drawRect(capX, barY + 4.0f, 2.0f + progressBoost * 2.0f, BAR_HEIGHT - 8.0f, BAR_GLOW_COLOR, capAlpha);

            drawScaledString(fontRenderer, status, barX, statusY + 1.0f, BAR_SHADOW_COLOR, TEXT_SCALE);
            drawScaledString(fontRenderer, status, barX, statusY, FONT_COLOR, TEXT_SCALE);
            // The percentage gets two offset shadow passes before the bright pass, giving a
            // thicker drop shadow than the status text.
            drawScaledString(fontRenderer, percent,
                    barX + barWidth - percentWidth, statusY + 3.0f, STATUS_SHADOW_COLOR, PERCENT_SCALE);
            drawScaledString(fontRenderer, percent,
                    barX + barWidth - percentWidth + 1.0f, statusY + 2.0f, STATUS_SHADOW_COLOR, PERCENT_SCALE);
            drawScaledString(fontRenderer, percent,
                    barX + barWidth - percentWidth, statusY + 1.0f, PERCENT_COLOR, PERCENT_SCALE);

            if (!blendWasEnabled) {
                GL11.glDisable(GL11.GL_BLEND);
            }
        } catch (Exception exception) {
            // Only the first failure is logged so a broken frame does not flood the log every
            // redraw.
            if (!progressWarningLogged) {
                progressWarningLogged = true;
                LOG.warn("Failed to draw BetterStart progress bar", exception);
            }
        }
    }

    /**
     * Returns a fresh in-memory writer; output written to it is held in memory and never reaches
     * the given file.
     */
    public static Writer openNullWriter(File ignored) {
        return new StringWriter();
    }

    /**
     * Offsets from the top-left corner scale with the display but are clamped, e.g. 3.5% of width
     * kept within 24..42.
     */
    private static void drawBrand(FontRenderer fontRenderer, int displayWidth, int displayHeight) {
        float left = 320.0f - displayWidth * 0.5f;
        float top = 240.0f - displayHeight * 0.5f;
        float brandX = left + clamp(displayWidth * 0.035f, 24.0f, 42.0f);
        float brandY = top + clamp(displayHeight * 0.065f, 22.0f, 36.0f);

        drawScaledString(fontRenderer, BRAND_TEXT, brandX + 1.0f, brandY + 1.0f, BAR_SHADOW_COLOR, BRAND_SCALE);
        drawScaledString(fontRenderer, BRAND_TEXT, brandX, brandY, FONT_COLOR, BRAND_SCALE);
    }

    /**
     * Collects non-null bars in iterator order, outermost first. Because buildStatus never returns
     * an empty string, the status always ends up from the last non-null bar.
     */
    private static ProgressState readProgressState() {
        ProgressState state = new ProgressState();
        Iterator<ProgressBar> iterator = ProgressManager.barIterator();
        List<ProgressBar> bars = new ArrayList<ProgressBar>();

        while (iterator.hasNext()) {
            ProgressBar bar = iterator.next();
            if (bar == null) {
                continue;
            }
            bars.add(bar);
            state.hasProgress = true;
            String status = buildStatus(bar);
            if (status.length() > 0) {
                state.status = status;
            }
        }

        if (!bars.isEmpty()) {
            state.progress = calculateAbsoluteProgress(bars);
            // The ceiling is never allowed below the current progress.
            state.ceiling = Math.max(state.progress, calculateProgressCeiling(bars));
        }

        return state;
    }

    /**
     * Folds the bars from innermost to outermost. An outer bar's current step counts as started,
     * not finished, so only step-1 of its steps are complete plus the inner fraction. Example:
     * outer 2 of 4, inner 1 of 2 gives inner 0.5, then (1 + 0.5) / 4 = 0.375.
     */
    private static float calculateAbsoluteProgress(List<ProgressBar> bars) {
        float progress = 0.0f;
        int lastIndex = bars.size() - 1;

        for (int index = lastIndex; index >= 0; index--) {
            ProgressBar bar = bars.get(index);
            // Steps are forced to at least 1 and step to 0..steps, which avoids division by zero
            // and fractions above 1.
            int steps = Math.max(1, bar.getSteps());
            int step = clamp(bar.getStep(), 0, steps);

            if (index == lastIndex) {
                progress = (float) step / (float) steps;
            } else {
                progress = ((float) Math.max(0, step - 1) + progress) / (float) steps;
            }
        }

        return clamp(progress, 0.0f, 1.0f);
    }

    /**
     * Estimates the highest point reachable before the next real update. A lone bar may reach its
     * next step, e.g. step 3 of 10 gives 0.4; with nested bars the leaf may finish its whole
     * range, so outer 2 of 4 gives (1 + 1) / 4 = 0.5.
     */
    private static float calculateProgressCeiling(List<ProgressBar> bars) {
        int lastIndex = bars.size() - 1;
        ProgressBar leaf = bars.get(lastIndex);
        int leafSteps = Math.max(1, leaf.getSteps());
        int leafStep = clamp(leaf.getStep(), 0, leafSteps);
        float ceiling = bars.size() == 1 ? (float) clamp(leafStep + 1, 0, leafSteps) / (float) leafSteps : 1.0f;

        for (int index = lastIndex - 1; index >= 0; index--) {
            ProgressBar bar = bars.get(index);
            int steps = Math.max(1, bar.getSteps());
            int step = clamp(bar.getStep(), 0, steps);
            ceiling = ((float) Math.max(0, step - 1) + ceiling) / (float) steps;
        }

        return clamp(ceiling, 0.0f, 1.0f);
    }

    /**
     * The first call only records timestamps and the target and returns the current displayed
     * value (0 initially); easing starts on the second call.
     */
    private static float smoothProgress(ProgressState state) {
        long now = System.nanoTime();
        float target = clampActiveProgress(state.progress);

        if (lastProgressNanos == 0L) {
            lastProgressNanos = now;
            lastRawProgressNanos = now;
            lastAbsoluteProgress = target;
            return displayedProgress;
        }

        // Frame time is capped at 0.1 s so a long stall cannot make the bar leap forward in one
        // step.
        float deltaSeconds = clamp((now - lastProgressNanos) / 1000000000.0f,
                0.0f, PROGRESS_MAX_FRAME_SECONDS);
        lastProgressNanos = now;

        // The target only ever rises; a lower raw value, such as a new nested bar starting at
        // zero, keeps the previous high mark.
        if (target > lastAbsoluteProgress + PROGRESS_EPSILON) {
            lastAbsoluteProgress = target;
            lastRawProgressNanos = now;
        } else {
            target = lastAbsoluteProgress;
        }

        float ceiling = clampActiveProgress(Math.max(state.ceiling, target));
        float chaseTarget = target;
        if (ceiling > target + PROGRESS_EPSILON) {
            float idleSeconds = (now - lastRawProgressNanos) / 1000000000.0f;
            // While the raw value has not moved, the chase target drifts toward the ceiling as 1 -
            // exp(-0.18 * idle). After 5 idle seconds that is about 59% of the gap, so the bar
            // keeps creeping during slow steps.
            float idleFactor = 1.0f - (float) Math.exp(-PROGRESS_IDLE_EASE * idleSeconds);
            chaseTarget = target + (ceiling - target) * idleFactor;
        }
        chaseTarget = Math.max(chaseTarget, target);

        float previousDisplayedProgress = displayedProgress;

        // Exponential approach: at 1/60 s per frame the factor is 1 - exp(-8/60), about 0.125, so
        // a 0.5 gap closes by about 0.062. The minimum advance keeps tiny gaps from stalling, and
        // the final min never overshoots the target.
        if (chaseTarget > displayedProgress + PROGRESS_EPSILON) {
            float smoothing = 1.0f - (float) Math.exp(-PROGRESS_SMOOTHING * deltaSeconds);
            float remaining = chaseTarget - displayedProgress;
            float advance = remaining * smoothing;
            advance = Math.max(advance, Math.min(remaining,
                    PROGRESS_MIN_ADVANCE_PER_SECOND * deltaSeconds));
            displayedProgress += Math.min(remaining, advance);
        }

        if (target >= 0.9999f && displayedProgress > 0.9999f) {
            displayedProgress = ACTIVE_PROGRESS_CAP;
        }

        displayedProgress = clampActiveProgress(displayedProgress);
        updateProgressEffects(previousDisplayedProgress, deltaSeconds);

        return displayedProgress;
    }

    private static float clampActiveProgress(float progress) {
        return clamp(progress, 0.0f, ACTIVE_PROGRESS_CAP);
    }

    /**
     * Velocity is the displayed progress gained per second this frame; only increases over the
     * previous velocity raise the boost.
     */
    private static void updateProgressEffects(float previousDisplayedProgress, float deltaSeconds) {
        float previousVelocity = progressVelocity;
        float frameAdvance = Math.max(0.0f, displayedProgress - previousDisplayedProgress);
        float velocity = deltaSeconds <= 0.0f ? 0.0f : frameAdvance / deltaSeconds;
        float acceleration = Math.max(0.0f, velocity - previousVelocity);
        // The boost decays each frame by exp(-4.2 * dt), e.g. to about 0.66 of its value over a
        // 0.1 s frame, but is raised at once to any larger acceleration * 1.65 (capped at 1).
        float decay = (float) Math.exp(-EFFECT_BOOST_DECAY * deltaSeconds);

        progressBoost *= decay;
        progressBoost = Math.max(progressBoost, clamp(acceleration * EFFECT_BOOST_GAIN, 0.0f, 1.0f));
        // The stored velocity moves 55% of the way toward this frame's value, so the acceleration
        // measured next frame is smoothed.
        progressVelocity = previousVelocity + (velocity - previousVelocity) * 0.55f;
    }

    /**
     * All effects are clipped to the filled part of the bar; nothing is drawn until the fill is
     * wider than 4 units.
     */
    private static void drawProgressEffects(float barX, float barY, float barWidth, float fillWidth, float capX) {
        float fillLeft = barX + 4.0f;
        float fillRight = Math.min(fillLeft + fillWidth, barX + barWidth - 4.0f);
        float fillHeight = BAR_HEIGHT - 8.0f;

        if (fillRight - fillLeft <= 4.0f) {
            return;
        }

        float seconds = getEffectSeconds();
        float fill = fillRight - fillLeft;
        float y = barY + 4.0f;
        // The shimmer sweeps from fully left of the fill to fully right and wraps around. Example:
        // fill 200 gives width 48 and travel 248; after 1 s, 132 mod 248 = 132, so it starts 84
        // units into the fill.
        float shimmerWidth = clamp(fill * 0.24f, 28.0f, 76.0f);
        float shimmerTravel = fill + shimmerWidth;
        float shimmerX = fillLeft - shimmerWidth + positiveModulo(seconds * EFFECT_SHIMMER_SPEED, shimmerTravel);

        drawClippedRect(shimmerX, y, shimmerWidth * 0.22f, fillHeight,
                BAR_SCAN_COLOR, 0.05f, fillLeft, fillRight);
        drawClippedRect(shimmerX + shimmerWidth * 0.22f, y, shimmerWidth * 0.46f, fillHeight,
                BAR_SCAN_COLOR, 0.17f, fillLeft, fillRight);
        drawClippedRect(shimmerX + shimmerWidth * 0.68f, y, shimmerWidth * 0.30f, fillHeight,
                BAR_SCAN_COLOR, 0.07f, fillLeft, fillRight);

        // Ticks scroll right at 54 units/s with 42-unit spacing; starting one spacing left of the
        // fill keeps the left edge covered as they wrap.
        float tickOffset = positiveModulo(seconds * EFFECT_TICK_SPEED, EFFECT_TICK_SPACING);
        for (float x = fillLeft - EFFECT_TICK_SPACING + tickOffset; x < fillRight; x += EFFECT_TICK_SPACING) {
            drawClippedRect(x, y + 1.0f, EFFECT_TICK_WIDTH, fillHeight - 2.0f,
                    BAR_HIGHLIGHT_COLOR, 0.08f, fillLeft, fillRight);
        }

        float boost = clamp(progressBoost, 0.0f, 1.0f);
        // The trail and head are skipped once the boost has decayed to near zero.
        if (boost <= 0.01f) {
            return;
        }

        // Pulse oscillates between 0.36 and 1.0 and scales the alpha of the trail, wake and head.
        float pulse = 0.68f + 0.32f * (float) Math.sin(seconds * EFFECT_PULSE_SPEED);
        float trailWidth = clamp(fill * 0.34f, 26.0f, 136.0f) * boost;
        float headWidth = 5.0f + 7.0f * boost;

        drawClippedRect(capX - trailWidth, y - 1.0f, trailWidth, fillHeight + 2.0f,
                BAR_GLOW_COLOR, (0.10f + 0.20f * pulse) * boost, fillLeft, fillRight);
        drawClippedRect(capX - trailWidth * 0.38f, y - 2.0f, trailWidth * 0.38f + headWidth,
                fillHeight + 4.0f, BAR_WAKE_COLOR, (0.09f + 0.24f * pulse) * boost, fillLeft, fillRight);
        drawRect(capX - 2.0f, barY + 2.0f, headWidth, BAR_HEIGHT - 4.0f,
                BAR_GLOW_COLOR, (0.24f + 0.42f * pulse) * boost);
    }

    /**
     * The first call sets the origin, so animation time starts at 0 on the first effect frame.
     */
    private static float getEffectSeconds() {
        long now = System.nanoTime();
        if (effectStartNanos == 0L) {
            effectStartNanos = now;
        }
        return (now - effectStartNanos) / 1000000000.0f;
    }

    /**
     * Trims the rectangle horizontally to clipLeft..clipRight and draws nothing when no width
     * remains.
     */
    private static void drawClippedRect(float x, float y, float width, float height,
            int color, float alpha, float clipLeft, float clipRight) {
        float left = clamp(x, clipLeft, clipRight);
        float right = clamp(x + width, clipLeft, clipRight);
        if (right <= left) {
            return;
        }
        drawRect(left, y, right - left, height, color, alpha);
    }

    /**
     * Result stays in [0, divisor) even for negative input, e.g. -5 mod 42 = 37; a divisor of 0 or
     * less returns 0.
     */
    private static float positiveModulo(float value, float divisor) {
        if (divisor <= 0.0f) {
            return 0.0f;
        }
        return value - (float) Math.floor(value / divisor) * divisor;
    }

    /**
     * Both blank gives "Loading"; a blank title gives the message; a blank or identical message
     * gives the title; otherwise "title: message".
     */
    private static String buildStatus(ProgressBar bar) {
        String title = sanitize(bar.getTitle());
        String message = sanitize(bar.getMessage());

        if (title.length() == 0) {
            return message.length() == 0 ? "Loading" : message;
        }

        if (message.length() == 0 || title.equals(message)) {
            return title;
        }

        return title + ": " + message;
    }

    private static String sanitize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Translating before scaling makes the text grow from (x, y); texturing is enabled only for
     * the text, because the bar quads are drawn untextured.
     */
    private static void drawScaledString(FontRenderer fontRenderer, String text,
            float x, float y, int color, float scale) {
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0.0f);
        GL11.glScalef(scale, scale, 1.0f);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        fontRenderer.func_78276_b(text, 0, 0, color);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glPopMatrix();
    }

    /**
     * maxWidth is in scaled units, so it is divided by the scale to compare with the font's
     * unscaled widths.
     */
    private static String trimToScaledWidth(FontRenderer fontRenderer, String text,
            float maxWidth, float scale) {
        if (getScaledWidth(fontRenderer, text, scale) <= maxWidth) {
            return text;
        }

        String suffix = "...";
        // Space for the "..." suffix is reserved first; characters are then added while the prefix
        // still fits.
        int allowedWidth = Math.max(0, Math.round(maxWidth / scale)
                - fontRenderer.func_78256_a(suffix));
        StringBuilder builder = new StringBuilder(text.length());

        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (fontRenderer.func_78256_a(builder.toString() + character) > allowedWidth) {
                break;
            }
            builder.append(character);
        }

        // If not even one character fits, only the suffix is returned.
        return builder.length() == 0 ? suffix : builder.append(suffix).toString();
    }

    private static float getScaledWidth(FontRenderer fontRenderer, String text, float scale) {
        return fontRenderer.func_78256_a(text) * scale;
    }

    /**
     * Empty or invisible rectangles are skipped, so negative widths from narrow fills draw
     * nothing.
     */
    private static void drawRect(float x, float y, float width, float height, int color, float alpha) {
        if (width <= 0.0f || height <= 0.0f || alpha <= 0.0f) {
            return;
        }

        setColor(color, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x, y);
        GL11.glVertex2f(x, y + height);
        GL11.glVertex2f(x + width, y + height);
        GL11.glVertex2f(x + width, y);
        GL11.glEnd();
    }

    private static void setColor(int color, float alpha) {
        GL11.glColor4f(((color >> 16) & 0xff) / 255.0f,
                ((color >> 8) & 0xff) / 255.0f,
                (color & 0xff) / 255.0f,
                alpha);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns early once a texture exists; otherwise reads the bundled PNG, uploads it once and
     * records its size for the aspect-ratio crop in drawBackground.
     */
    private static void bindSplashTexture() throws IOException {
        if (textureId != 0) {
            return;
        }

        InputStream input = BetterStartSplash.class.getResourceAsStream(SPLASH_RESOURCE);
        if (input == null) {
            throw new IOException("Missing bundled resource " + SPLASH_RESOURCE);
        }

        try {
            BufferedImage image = ImageIO.read(input);
            if (image == null) {
                throw new IOException("Could not decode " + SPLASH_RESOURCE);
            }

            textureWidth = image.getWidth();
            textureHeight = image.getHeight();
            // Four bytes per pixel, matching the RGBA byte upload below.
            ByteBuffer buffer = BufferUtils.createByteBuffer(textureWidth * textureHeight * 4);

            // Convert ARGB pixels to RGBA bytes for the texture upload
            for (int y = 0; y < textureHeight; y++) {
                for (int x = 0; x < textureWidth; x++) {
                    int pixel = image.getRGB(x, y);
                    buffer.put((byte) ((pixel >> 16) & 0xff));
                    buffer.put((byte) ((pixel >> 8) & 0xff));
                    buffer.put((byte) (pixel & 0xff));
                    buffer.put((byte) ((pixel >> 24) & 0xff));
                }
            }
            // Flipping resets the position to the start so glTexImage2D reads from the first byte.
            buffer.flip();

            textureId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // Clamping stops edge pixels from wrapping across, which linear filtering would
            // otherwise blend in at the cropped borders.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, textureWidth, textureHeight,
                    0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * Close errors are swallowed so they cannot replace an exception already thrown during
     * decoding or upload.
     */
    private static void closeQuietly(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Per-frame snapshot of the bar stack; with no bars, hasProgress stays false and the status
     * stays "Loading".
     */
    private static final class ProgressState {
        private boolean hasProgress;
        private float progress;
        private float ceiling;
        private String status = "Loading";
    }
}

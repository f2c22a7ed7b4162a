/*
 * Checks DepthData on a hand-built depth read-back, without a GPU. The first test places a wall
 * over half the screen and checks which boxes count as occluded. The second checks how each
 * coarser level keeps the farthest and nearest depth of the texels it covers.
 */
package fr.lorvetix.shadowlod.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

/** The occlusion rules on read-back depth: a wall 20 blocks ahead over the right half, sky on the left. */
class DepthDataTest {

    private static DepthData wall() {
        Matrix4f proj = new Matrix4f().setPerspective((float) Math.toRadians(70), 4f / 3f, 0.05f, 1000f);
        Vector4f clip = proj.transform(new Vector4f(0, 0, -20, 1));
        // The clip-space z/w of a point 20 blocks ahead is mapped from the [-1, 1] range to the
        // [0, 1] depth range.
        float depth = clip.z / clip.w * 0.5f + 0.5f;
        DepthData d = new DepthData();
        d.setCamera(0, 0, 0, proj, new Matrix4f());
        d.screenW = 64;
        d.screenH = 48;
        // A 64×48 screen with 4-pixel texels matches the 16×12 read-back passed below.
        d.texelPx0 = 4;
        float[] rg = new float[16 * 12 * 2];
        // Each texel holds two floats. Columns 0 to 7 are sky at depth 1, and columns 8 to 15 are
        // the wall.
        for (int i = 0; i < 16 * 12; i++) rg[2 * i] = rg[2 * i + 1] = i % 16 < 8 ? 1f : depth;
        d.buildFromReadback(rg, 16, 12);
        return d;
    }

    @Test
    void cullsOnlyWhatIsSurelyBehindTheWall() {
        DepthData d = wall();
        assertEquals(20f, d.centerDistance(), 0.01f);
        // 8 of the 16 columns are sky, which gives 0.5.
        assertEquals(0.5f, d.skyFraction());
        assertTrue(d.isOccluded(3, -1, -31, 5, 1, -30, 0, 0.02f, false));
        assertFalse(d.isOccluded(3, -1, -16, 5, 1, -15, 0, 0.02f, false), "in front");
        assertFalse(d.isOccluded(-5, -1, -31, -3, 1, -30, 0, 0.02f, false), "against the sky");
        // The camera looks toward -z, so a box whose z reaches 1 extends behind the eye.
        assertFalse(d.isOccluded(3, -1, -31, 5, 1, 1, 0, 0.02f, false), "reaching behind the eye");
        assertFalse(d.isOccluded(3, -1, -31, 60, 1, -30, 0, 0.02f, false), "partly off screen");
        // Just past the wall and its bias: kept once the camera has moved, with parallax.
        assertTrue(d.isOccluded(3, -1, -22, 5, 1, -20.8, 0, 0.02f, true));
        assertFalse(d.isOccluded(3, -1, -22, 5, 1, -20.8, 1, 0.02f, true));
    }

    @Test
    void coarserLevelsKeepTheFarthestAndNearestOfTheirBlock() {
        DepthData d = new DepthData();
        float[] rg = new float[5 * 3 * 2];
        for (int i = 0; i < 15; i++) {
            rg[2 * i] = i / 20f;
            rg[2 * i + 1] = i / 40f;
        }
        d.buildFromReadback(rg, 5, 3);
        // Each level halves the size with rounding up: widths go 5, 3, 2, 1 and heights go 3, 2,
        // 1, 1.
        assertArrayEquals(new int[]{5, 3, 2, 1}, d.widths);
        assertArrayEquals(new int[]{3, 2, 1, 1}, d.heights);
        // The last level is a single texel. It keeps the largest first channel (texel 14 of 15)
        // and the smallest second channel (texel 0).
        assertEquals(14 / 20f, d.maxD[3][0]);
        assertEquals(0f, d.minD[3][0]);
        // The odd last column is counted on its own: its block holds texels 4 and 9.
        assertEquals(9 / 20f, d.maxD[1][2]);
        assertEquals(4 / 40f, d.minD[1][2]);
    }
}

package fr.lorvetix.shadowlod.core;

import org.joml.Matrix4f;

//Builds a (max,min) mip chain from the read-back depth buffer; CPU-side occlusion tests
public final class DepthData {
    //camera world position (test boxes are made relative to this in float)
    public double camX, camY, camZ;

    //proj*view, transforms camera-relative world coords -> clip
    float m00, m01, m02, m03;
    float m10, m11, m12, m13;
    float m20, m21, m22, m23;
    float m30, m31, m32, m33;

    //linear eye depth = linB / (ndc + linA)   (from the projection matrix)
    float linA, linB;
    //focal scales (|proj m00|, |proj m11|) for parallax angle coverage
    float scaleX, scaleY;

    //screen size in pixels
    public int screenW, screenH;
    public int texelPx0; //screen px per mip0 texel
    //full mip chain (mip0 = full res), each level (max, min) of the depth buffer values
    int levels;
    int[] widths, heights;
    float[][] maxD, minD;

    public long frameIndex;

    void setCamera(double x, double y, double z, Matrix4f proj, Matrix4f view) {
        camX = x; camY = y; camZ = z;
        Matrix4f vp = new Matrix4f(proj).mul(view); //column-major * column-major
        m00 = vp.m00(); m01 = vp.m01(); m02 = vp.m02(); m03 = vp.m03();
        m10 = vp.m10(); m11 = vp.m11(); m12 = vp.m12(); m13 = vp.m13();
        m20 = vp.m20(); m21 = vp.m21(); m22 = vp.m22(); m23 = vp.m23();
        m30 = vp.m30(); m31 = vp.m31(); m32 = vp.m32(); m33 = vp.m33();

        float p23 = proj.m23(); //-1 perspective | 0 ortho
        // In an orthographic projection p23 is 0, and it is forced to -1 so the division below
        // stays finite.
        if (Math.abs(p23) < 1.0e-6f) p23 = -1.0f;
        linA = -proj.m22() / p23;
        linB = proj.m32() + linA * proj.m33();
        scaleX = Math.abs(proj.m00());
        scaleY = Math.abs(proj.m11());
    }

    //rebuild the (max,min) mip chain from the packed (max,min) pairs read back from GPU (mip0)
    void buildFromReadback(float[] rg, int w0, int h0) {
        int lv = 1;
        // A 5x3 buffer gives 5x3, 3x2, 2x1, 1x1, which is 4 levels, and the last level is always
        // 1x1.
        for (int w = w0, h = h0; w > 1 || h > 1; ) { w = (w + 1) >> 1; h = (h + 1) >> 1; lv++; }
        // The arrays are reused while the size is unchanged and reallocated only when it differs.
        if (widths == null || widths.length != lv || widths[0] != w0 || heights[0] != h0) {
            levels = lv;
            widths = new int[lv]; heights = new int[lv];
            maxD = new float[lv][];
            minD = new float[lv][];
            for (int l = 0, w = w0, h = h0; l < lv; l++) {
                widths[l] = w; heights[l] = h;
                maxD[l] = new float[w * h];
                minD[l] = new float[w * h];
                w = (w + 1) >> 1; h = (h + 1) >> 1;
            }
        }
        //level 0 straight from the packed pairs
        float[] mx = maxD[0], mn = minD[0];
        int n = w0 * h0;
        // rg must hold at least 2*w0*h0 floats, interleaved as max then min.
        for (int i = 0; i < n; i++) { mx[i] = rg[i*2]; mn[i] = rg[i*2+1]; }
        //max whole block, min whole block (conservative)
        for (int l = 1; l < levels; l++) {
            int pw = widths[l-1], ph = heights[l-1];
            int cw = widths[l],   ch = heights[l];
            float[] pmx = maxD[l-1], pmn = minD[l-1];
            float[] cmx = maxD[l],   cmn = minD[l];
            for (int y = 0; y < ch; y++) {
                // On odd sizes the last row or column is clamped, so an edge texel is counted
                // twice instead of reading past the parent.
                int y0 = y * 2, y1 = Math.min(y0 + 1, ph - 1);
                for (int x = 0; x < cw; x++) {
                    int x0 = x * 2, x1 = Math.min(x0 + 1, pw - 1);
                    int a = y0 * pw + x0, b = y0 * pw + x1, c = y1 * pw + x0, d = y1 * pw + x1;
                    cmx[y * cw + x] = Math.max(Math.max(pmx[a], pmx[b]), Math.max(pmx[c], pmx[d]));
                    cmn[y * cw + x] = Math.min(Math.min(pmn[a], pmn[b]), Math.min(pmn[c], pmn[d]));
                }
            }
        }
    }

    private float linearize(float depth01) {
        if (depth01 >= 1.0f - 1.0e-7f) return Float.POSITIVE_INFINITY; //sky
        float ndc = depth01 * 2.0f - 1.0f;
        float den = ndc + linA;
        if (Math.abs(den) < 1.0e-9f) return Float.POSITIVE_INFINITY;
        float w = linB / den;
        // Non-positive or near-singular depths count as infinitely far, which the occlusion test
        // treats as nothing ahead.
        return w > 0.0f ? w : Float.POSITIVE_INFINITY;
    }

    public float centerDistance() {
        // Returns -1 until the first readback has built the chain.
        if (widths == null) return -1f;
        int w = widths[0], h = heights[0];
        return linearize(maxD[0][(h / 2) * w + (w / 2)]);
    }

    public float skyFraction() {
        if (widths == null) return -1f;
        float[] mx = maxD[0];
        int n = 0;
        for (float v : mx) if (v >= 1.0f - 1.0e-7f) n++;
        return (float) n / mx.length;
    }

    //the (max,min) depth over a screen rect, from the finest mip where the rect spans <=4 texels per axis
    private float qMax, qMin;
    private void regionQuery(float px0, float py0, float px1, float py1) {
        int tx0 = (int) (px0 / texelPx0), ty0 = (int) (py0 / texelPx0);
        int tx1 = (int) (px1 / texelPx0), ty1 = (int) (py1 / texelPx0);
        int w = widths[0], h = heights[0];
        if (tx0 < 0) tx0 = 0; if (ty0 < 0) ty0 = 0;
        if (tx1 > w - 1) tx1 = w - 1; if (ty1 > h - 1) ty1 = h - 1;
        int l = 0;
        // Each level halves the texel span until it is at most 4 per axis, so at most 16 texels
        // are read. A span of 0..20 reaches 0..2 at level 3.
        while ((tx1 - tx0 > 3 || ty1 - ty0 > 3) && l < levels - 1) {
            tx0 >>= 1; ty0 >>= 1; tx1 >>= 1; ty1 >>= 1;
            l++;
        }
        int lw = widths[l];
        float[] mx = maxD[l], mn = minD[l];
        // The accumulators start at the opposite ends of the 0..1 depth range, so any texel
        // replaces them.
        float m = 0f, n = 1f;
        for (int y = ty0; y <= ty1; y++) {
            int row = y * lw;
            for (int x = tx0; x <= tx1; x++) {
                float a = mx[row + x]; if (a > m) m = a;
                float b = mn[row + x]; if (b < n) n = b;
            }
        }
        qMax = m; qMin = n;
    }

    //true = occluded (safe to skip); false = possibly visible. box is in world coords
    public boolean isOccluded(double minX, double minY, double minZ,
                              double maxX, double maxY, double maxZ,
                              double shift, float bias, boolean parallax) {
        // Subtracting the camera in double before narrowing to float keeps precision at large
        // world coordinates.
        float x0 = (float) (minX - camX), y0 = (float) (minY - camY), z0 = (float) (minZ - camZ);
        float x1 = (float) (maxX - camX), y1 = (float) (maxY - camY), z1 = (float) (maxZ - camZ);

        float nx0 = Float.POSITIVE_INFINITY, ny0 = nx0, nx1 = Float.NEGATIVE_INFINITY, ny1 = nx1;
        float minW = Float.POSITIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            float x = (i & 1) == 0 ? x0 : x1;
            float y = (i & 2) == 0 ? y0 : y1;
            float z = (i & 4) == 0 ? z0 : z1;
            float cw = m03 * x + m13 * y + m23 * z + m33; //clip.w = eye depth
            if (cw < 0.05f) return false; //straddles/behind near plane -> can't reliably test -> keep
            float inv = 1.0f / cw;
            float cx = (m00 * x + m10 * y + m20 * z + m30) * inv;
            float cy = (m01 * x + m11 * y + m21 * z + m31) * inv;
            if (cx < nx0) nx0 = cx; if (cx > nx1) nx1 = cx;
            if (cy < ny0) ny0 = cy; if (cy > ny1) ny1 = cy;
            if (cw < minW) minW = cw;
        }
        //partly off-screen: no depth data to test against -> not occluded
        if (nx0 < -1f || ny0 < -1f || nx1 > 1f || ny1 > 1f) return false;

        float hw = screenW * 0.5f, hh = screenH * 0.5f;
        //parallax: grow the rect by the angle the shift subtends at the nearest occluder depth
        if (parallax && shift > 1.0e-4) {
            // This pass uses the unexpanded rect and qMin, the nearest occluder, because a nearer
            // depth gives a larger angle and so a wider, more conservative rect.
            regionQuery((nx0 + 1) * hw, (ny0 + 1) * hh, (nx1 + 1) * hw, (ny1 + 1) * hh);
            float nearOcc = linearize(qMin);
            // The clamp caps the growth: with shift 1 the angle is at most 2.
            if (nearOcc < 0.5f) nearOcc = 0.5f;
            float angle = (float) shift / nearOcc;
            // Multiplying by the focal scale turns the angle into an NDC offset, and the extra 1.5
            // widens it further.
            nx0 -= angle * scaleX * 1.5f; nx1 += angle * scaleX * 1.5f;
            ny0 -= angle * scaleY * 1.5f; ny1 += angle * scaleY * 1.5f;
            //expanded rect leaves the screen -> keep
            if (nx0 < -1f || ny0 < -1f || nx1 > 1f || ny1 > 1f) return false;
        }
        //cull iff even the NEAREST point is behind the FARTHEST occluder over the (expanded) rect
        regionQuery((nx0 + 1) * hw, (ny0 + 1) * hh, (nx1 + 1) * hw, (ny1 + 1) * hh);
        float occFar = linearize(qMax);
        if (occFar == Float.POSITIVE_INFINITY) return false; //nothing solid ahead -> draw
        float margin = parallax ? (0.25f + (float) shift) : 0f;
        // With occFar 100, bias 0.02, parallax on and shift 1, the box is culled only if minW
        // exceeds 102 + 1.25 = 103.25.
        return minW > occFar * (1.0f + bias) + margin; //strictly behind -> occluded
    }
}

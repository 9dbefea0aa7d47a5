/*
 * Extends the ART group shadow node so that a group can carry its own path, given by the "d" prop
 * as a flat number array, and clip its children to that path. setShapePath converts the array to
 * floats, builds a scaled Path with createPath and marks the node updated. draw then applies
 * opacity, the optional rectangle clip and the path clip before drawing each child. The path is
 * built only when the prop arrives, so it uses the mScale of that moment until d is set again.
 */
package com.valradex.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.art.ARTGroupShadowNode;
import com.facebook.react.views.art.ARTVirtualNode;

public class CustomGroupShadowNode extends ARTGroupShadowNode {

    /**
     * In scaled pixel units. It stays null until a d array arrives, and while it is null draw
     * skips the path clip.
     */
    Path mPath;

    @ReactProp(name = "d")
    public void setShapePath(ReadableArray shapePath) {
        Log.d("CustomGroupShadowNode", "setShapePath");
        // A null array yields null and keeps the previous path.
        float[] arr = toFloatArray(shapePath);
        if (arr != null) {
            mPath = createPath(arr);
            // Flags the node as changed so that the new path is picked up when it is next drawn.
            markUpdated();
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float opacity) {
        // Opacity multiplies down the tree: a group at 0.5 inside a parent at 0.5 draws its
        // children at 0.25.
        opacity *= mOpacity;

        // A group at or below 1% effective opacity is skipped together with all of its children.
        if (opacity > 0.01f) {
            saveAndSetupCanvas(canvas);
            if (mClipping != null) {
                // The clip rectangle is in unscaled units, so each edge is multiplied by mScale,
                // as the path points are.
                canvas.clipRect(mClipping.left * mScale, mClipping.top * mScale,
                        mClipping.right * mScale, mClipping.bottom * mScale);
            }

            // Clip the children to the group's own path
            if (mPath != null) {
                // Intersected with the current clip (the parent's and the rectangle set just
                // above): a current Android rejects REPLACE, and an older one drops the parent's clip.
                canvas.clipPath(mPath);
            }
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                ARTVirtualNode child = (ARTVirtualNode) getChildAt(i);
                child.draw(canvas, paint, opacity);
                child.markUpdateSeen();
            }
            // Undoes the canvas state set by saveAndSetupCanvas, including both clips, before
            // control returns to the parent.
            restoreCanvas(canvas);
        }
    }

    /**
     * Reads a stream of instruction codes, each followed by its arguments, and multiplies every
     * coordinate by mScale. Example: [0, 10, 10, 2, 20, 10, 1] at scale 2 moves to (20,20), draws
     * a line to (40,20) and closes. A code with too few numbers after it throws
     * ArrayIndexOutOfBoundsException, and an unknown code throws
     * JSApplicationIllegalArgumentException.
     */
    private Path createPath(float[] points) {
        Path path = new Path();
        // Starting at the origin gives a line or curve a start point even if no move comes first.
        path.moveTo(0f, 0f);
        int i = 0;
        while (i < points.length) {
            float px, py;
            // Codes arrive as floats and the cast truncates them, so 2.9 acts as 2.
            int instruction = (int) points[i++];
            switch (instruction) {
                case 0: // move to
                    px = points[i++] * mScale;
                    py = points[i++] * mScale;
                    path.moveTo(px, py);
                    break;
                case 2: // line to
                    px = points[i++] * mScale;
                    py = points[i++] * mScale;
                    path.lineTo(px, py);
                    break;
                case 3: // curve to
                    float c1x = points[i++] * mScale;
                    float c1y = points[i++] * mScale;
                    float c2x = points[i++] * mScale;
                    float c2y = points[i++] * mScale;
                    px = points[i++] * mScale;
                    py = points[i++] * mScale;
                    path.cubicTo(c1x, c1y, c2x, c2y, px, py);
                    break;
                case 4: // arc to
                    float cx = points[i++] * mScale;
                    float cy = points[i++] * mScale;
                    float r = points[i++] * mScale;
                    // Angles arrive in radians, and Path.arcTo takes degrees.
                    float startAngle = (float) Math.toDegrees(points[i++]);
                    float endAngle = (float) Math.toDegrees(points[i++]);
                    // A flag of exactly 1 means clockwise; every other value, including 0, means
                    // anticlockwise.
                    boolean anticlockwise = points[i++] != 1.0f;
                    float sweep = endAngle - startAngle;
                    // A sweep of a full turn or more adds a complete circle instead of an arc.
                    if (Math.abs(sweep) >= 360) {
                        path.addCircle(cx, cy, r, anticlockwise ? Path.Direction.CCW : Path.Direction.CW);
                    } else {
                        // Normalizes the sweep to [0,360): start 90 and end 0 give -90, which
                        // becomes 270.
                        sweep = modulus(sweep, 360);
                        if (anticlockwise) {
                            if (sweep < 360) {
                                // Anticlockwise turns the sweep into its negative complement: 270
                                // becomes -90, and 0 becomes -360, a full turn.
                                sweep = -(360f - sweep);
                            }
                        }

                        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
                        // Without a preceding move, arcTo joins the current point to the arc's
                        // start with a line.
                        path.arcTo(oval, startAngle, sweep);
                    }

                    break;
                case 1: // close
                    path.close();
                    break;
                default:
                    throw new JSApplicationIllegalArgumentException("Unrecognized drawing instruction " + instruction);
            }
        }
        return path;
    }

    /**
     * Returns null for null input; otherwise returns an array of the same length.
     */
    static float[] toFloatArray(ReadableArray ary) {
        float[] arr = null;
        if (ary != null) {
            arr = new float[ary.size()];
            toFloatArray(ary, arr);
        }
        return arr;
    }

    static int toFloatArray(ReadableArray ary, float[] arr) {
        // Copies at most arr.length entries but returns the source size, so a return value above
        // arr.length shows that entries were cut off.
        int length = ary.size() > arr.length ? arr.length : ary.size();
        for (int ii = 0; ii < length; ++ii) {
            arr[ii] = (float) ary.getDouble(ii);
        }
        return ary.size();
    }

    private float modulus(float x, float m) {
        // Java's % keeps the sign of x, so -90 % 360 is -90; adding m maps it to 270.
        float r = x % m;
        return r < 0 ? r + m : r;
    }

}

/*
 * Draws rects, lines and textures with GLES 1 in surface pixels for the reader's frames. begin
 * must run first in each frame: it sets an orthographic projection with y growing downward and
 * turns on blending. It also deletes the textures that GuiTexture.release queued in the static
 * released list. Every shape goes through one small vertex buffer and is shifted by the offset set
 * with moveTo, so callers can draw in page-local coordinates.
 */
package org.velnerix.read.gl;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The reader's GL (GLES 1) drawing canvas for one frame: pixel coordinates with the origin at the
 * top left, moved by moveTo. Runs on the GL thread only.
 */
public class GlCanvas {
    /**
     * Every access locks this list, so release may run on another thread than begin.
     */
    private static final List<Integer> released = new ArrayList<>();

    private final FloatBuffer vertices = floats();
    private final FloatBuffer coords = floats();
    private GL10 gl;
    private int height;
    private float dx;
    private float dy;

    private static FloatBuffer floats() {
        // Room for 8 floats, four x, y points, the most any shape here draws; more points would
        // overflow the buffer.
        return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    static void release(int textureId) {
        synchronized (released) {
            released.add(textureId);
        }
    }

    /** Starts a frame on a width x height surface, deleting the textures let go since the last one. */
    public void begin(GL10 gl, int width, int height) {
        this.gl = gl;
        this.height = height;
        dx = 0;
        dy = 0;
        // The ids are copied, cleared and deleted under the lock, so each queued id is deleted
        // once.
        synchronized (released) {
            final int[] ids = new int[released.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = released.get(i);
            }
            released.clear();
            if (ids.length > 0) {
                GlResources.deleteTextures((GL11) gl, ids.length, ids, 0);
            }
        }
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Bottom and top are swapped so that y = 0 is the top edge, as in Android view
        // coordinates.
        gl.glOrthof(0, width, height, 0, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_SCISSOR_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /** Puts the canvas origin at x, y of the surface. */
    public void moveTo(float x, float y) {
        dx = x;
        dy = y;
    }

    /** Maps rect from canvas to surface coordinates, in place. */
    public void mapRect(RectF rect) {
        rect.offset(dx, dy);
    }

    /** Limits drawing to rect; null lifts the limit. */
    public void clipRect(RectF rect) {
        if (rect == null) {
            gl.glDisable(GL10.GL_SCISSOR_TEST);
            return;
        }
        final RectF r = new RectF(rect);
        mapRect(r);
        gl.glEnable(GL10.GL_SCISSOR_TEST);
        // GL scissor y counts from the bottom, hence height minus the bottom edge: on an 800 px
        // surface a rect from y 100 to 300 gives y 500 and height 200; negative sizes become 0.
        gl.glScissor(Math.round(r.left), height - Math.round(r.bottom), Math.max(0, Math.round(r.width())), Math.max(0, Math.round(r.height())));
    }

    private void color(int argb) {
        gl.glColor4f(Color.red(argb) / 255f, Color.green(argb) / 255f, Color.blue(argb) / 255f, Color.alpha(argb) / 255f);
    }

    /**
     * Adds the moveTo offset to each x, y pair and draws xy.length / 2 points from the shared
     * buffer.
     */
    private void shape(int mode, float... xy) {
        vertices.clear();
        for (int i = 0; i < xy.length; i += 2) {
            vertices.put(xy[i] + dx).put(xy[i + 1] + dy);
        }
        vertices.flip();
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glDrawArrays(mode, 0, xy.length / 2);
    }

    public void fillRect(RectF r, int argb) {
        color(argb);
        // The strip order top-left, top-right, bottom-left, bottom-right makes two triangles that
        // cover the rect; outlineRect's loop goes around the edge instead.
        shape(GL10.GL_TRIANGLE_STRIP, r.left, r.top, r.right, r.top, r.left, r.bottom, r.right, r.bottom);
    }

    public void outlineRect(RectF r, int argb) {
        color(argb);
        shape(GL10.GL_LINE_LOOP, r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom);
    }

    public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
        color(paint.getColor());
        // The line width is never below 1 px, so a zero stroke width still draws.
        gl.glLineWidth(Math.max(1f, paint.getStrokeWidth()));
        shape(GL10.GL_LINES, x1, y1, x2, y2);
    }

    public void drawTexture(GuiTexture texture, int x, int y, int w, int h) {
        drawTexture(texture, new RectF(x, y, x + w, y + h));
    }

    public void drawTexture(GuiTexture texture, RectF r) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        texture.bind(gl);
        coords.clear();
        // Texture coordinates reach only u and v, the share of the square the image fills, so the
        // padding never shows.
        coords.put(0).put(0).put(texture.getU()).put(0).put(0).put(texture.getV()).put(texture.getU()).put(texture.getV());
        coords.flip();
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
        // White keeps the colour of an earlier fill from tinting the texture.
        gl.glColor4f(1, 1, 1, 1);
        shape(GL10.GL_TRIANGLE_STRIP, r.left, r.top, r.right, r.top, r.left, r.bottom, r.right, r.bottom);
        // Texturing and the coordinate array are turned off again, so later fills and lines are
        // drawn untextured.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
}

package org.velnerix.read.pagemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velnerix.R;
import org.velnerix.read.Document2;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.widget.ReadSurface;

@RunWith(RobolectricTestRunner.class)
public class PageModeTest {

    /** A GL that draws nowhere: GLSurfaceView's render thread does not run here, so the test calls the renderer. */
    public static GL10 nullGl() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class, GL11.class},
                (proxy, method, args) -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                        ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);
    }

    /** The surface of an opened document, laid out and with its GL surface created. */
    public static ReadSurface openSurface(ReadActivity activity, GL10 gl) throws Exception {
        for (int i = 0; i < 250 && activity.getDocument() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.getDocument());
        final ReadSurface surface = (ReadSurface) ((ViewGroup) activity.findViewById(R.id.read_pages)).getChildAt(0);
        surface.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        surface.layout(0, 0, 480, 800);
        surface.onSurfaceCreated(gl, null);
        surface.onSurfaceChanged(gl, 480, 800);
        return surface;
    }

    private static PositionChangedEvent frames(ReadActivity activity, ReadSurface surface, GL10 gl, int page) throws Exception {
        PositionChangedEvent e = null;
        for (int i = 0; i < 250; i++) {
            surface.onDrawFrame(gl);
            e = activity.getBus().getStickyEvent(PositionChangedEvent.class);
            final Document2 doc = activity.getDocument();
            if (e != null && e.firstPage == page && doc.views[page].main.isDecoded()) {
                break;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return e;
    }

    /**
     * A 300-line text opens on its first page; the frame renders it and posts the position. A tap
     * on the right edge turns to page 2, which is rendered and posted in turn.
     */
    @Test
    public void tapOnRightEdgeTurnsToNextPage() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final File file = new File(context.getCacheDir(), "pages.txt");
        try (FileWriter w = new FileWriter(file)) {
            for (int i = 1; i <= 300; i++) {
                w.write("Line " + i + " of the book\n");
            }
        }
        final Intent intent = new Intent(context, ReadActivity.class).setData(Uri.fromFile(file));
        final ReadActivity activity = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        final GL10 gl = nullGl();
        final ReadSurface surface = openSurface(activity, gl);
        assertTrue(activity.getDocument().count > 2);

        PositionChangedEvent e = frames(activity, surface, gl, 0);
        assertEquals(0, e.firstPage);
        assertTrue(activity.getDocument().views[0].main.isDecoded());

        final long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 470, 400, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 470, 400, 0));

        e = frames(activity, surface, gl, 1);
        assertEquals(1, e.firstPage);
        assertEquals(1, e.lastPage);
        assertEquals(activity.getDocument().count, e.count);
        assertTrue(activity.getDocument().views[1].main.isDecoded());
    }
}

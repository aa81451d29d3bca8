/*
 * Picks the EGL configuration for the reading GL surface and sets that surface up for OpenGL ES
 * 1.x rendering. configureSurface registers one shared chooser. GLSurfaceView then calls
 * chooseConfig, which asks EGL for configs with at least 5/6/5 colour bits and at least a 1-bit
 * stencil, first for their count and then for the array. chooseBest keeps the config with 8-bit
 * red and the smallest non-zero stencil, or else the first config. A static flag limits the debug
 * logging of candidates to the first choice made in the process.
 */
package org.velnerix.read.gl;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.velnerix.App;
import org.velnerix.exception.EglException;
import org.velnerix.read.widget.ReadSurface;

import cyrenor.android.utils.L;

public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

  /**
   * One chooser for every surface; its only state is the static firstChoice flag.
   */
  private static final EglConfigChooser INSTANCE = new EglConfigChooser();
  /**
   * Cleared after the first chooseBest call, from any surface; only debug logging depends on it.
   */
  private static boolean firstChoice = true;

  private static EGLConfig chooseBest(final EGL10 egl, final EGLDisplay display,
                                     final EGLConfig[] configs) {
    int[] tmpIntVal = new int[1];
    int minStencil = Integer.MAX_VALUE;
    EGLConfig chosen = null;
    for (int i = 0, configsLength = configs.length; i < configsLength; i++) {
      // log only on first choice
      if (App.DEBUG && firstChoice) logConfig(" found: ", egl, display, configs[i]);

      // If the red-size query fails, the config is not skipped and still goes on to the stencil
      // test.
      if (egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RED_SIZE, tmpIntVal)) {
        if (tmpIntVal[0] != 8) continue;
      }

      // choose the smallest non-zero stencil size
      if (egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_STENCIL_SIZE, tmpIntVal)) {
        // The strict comparison keeps the earlier config on a tie. For 8-bit-red configs with
        // stencils 8, 0, 4, 4, the first 4 is chosen and the 0 is never taken.
        if ((tmpIntVal[0] < minStencil) && tmpIntVal[0] != 0) {
          minStencil = tmpIntVal[0];
          chosen = configs[i];
        }
      }
    }
    // log only on first choice
    if (App.DEBUG && firstChoice) logConfig(" chosen: ", egl, display, chosen);

    // Used when no config has 8-bit red and a readable non-zero stencil; chooseConfig has already
    // thrown when EGL found no configs at all.
    if (chosen == null) {
      chosen = configs[0];
    }
    if (firstChoice) {
      firstChoice = false;
    }
    return chosen;
  }

  private static void logConfig(String text, EGL10 egl, EGLDisplay display, EGLConfig config) {
    final int[] attribIds = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
        EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE,
        EGL10.EGL_CONFIG_ID, EGL10.EGL_CONFIG_CAVEAT};
    String[] attribNames = new String[]{"R", "G", "B", "A", "D", "S", "ID", "CAVEAT"};
    StringBuilder builder = new StringBuilder();
    int[] value = new int[1];
    // The bound 8 must match the lengths of attribIds and attribNames. The value is preset to -1
    // so a failed query logs as -1.
    for (int i = 0; i < 8; i++) {
      value[0] = -1;
      egl.eglGetConfigAttrib(display, config, attribIds[i], value);
      builder.append(attribNames[i]);
      builder.append("=");
      builder.append(value[0]);
      builder.append(" ");
    }
    L.info("EGLConfig " + text + builder);
  }

  public static void configureSurface(final ReadSurface surface) {
    // GLSurfaceView requires the client version and the config chooser to be set before
    // setRenderer.
    surface.setEGLContextClientVersion(1);

    if (App.DEBUG) {
      L.warn("GLSurfaceConfig: setEGLConfigChooser: 888");
    }
    surface.setEGLConfigChooser(INSTANCE);

    // The surface is its own renderer.
    surface.setRenderer(surface);

    surface.getHolder().setFormat(PixelFormat.RGB_888);
    surface.setZOrderOnTop(false);
  }

  @Override
  public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
    final int[] colorAttribs =
        new int[]{
            EGL10.EGL_RED_SIZE, 5,
            EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5,
            EGL10.EGL_ALPHA_SIZE, 0,
            EGL10.EGL_STENCIL_SIZE, 1,
            EGL10.EGL_NONE
        };

    int[] num_config = new int[1];
    // Calling with a null array and size 0 only fills in the count of matching configs.
    if (!egl.eglChooseConfig(display, colorAttribs, null, 0, num_config)) {
      throw new EglException("eglChooseConfig get configs count fail");
    }
    if (num_config[0] <= 0) {
      throw new EglException("eglChooseConfig zero configs");
    }
    EGLConfig[] configs = new EGLConfig[num_config[0]];
    // The second call fills the array and updates num_config with the number actually returned.
    if (!egl.eglChooseConfig(display, colorAttribs, configs, num_config[0], num_config)) {
      throw new EglException("eglChooseConfig get configs fail");
    }
    return chooseBest(egl, display, configs);
  }
}

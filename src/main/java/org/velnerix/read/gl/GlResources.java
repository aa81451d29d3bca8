/*
 * Hands out increasing integer ids from one process-wide counter and runs GL buffer and texture
 * deletes, all under a single lock.
 */
package org.velnerix.read.gl;

import javax.microedition.khronos.opengles.GL11;

class GlResources {

  private static int nextId = 1;
  private static final Object lock = new Object();

  public static void deleteBuffers(final GL11 gl, final int n, final int[] buffers, final int offset) {
    synchronized (lock) {
      gl.glDeleteBuffers(n, buffers, offset);
    }
  }

  public static void deleteTextures(final GL11 gl, final int n, final int[] textures, final int offset) {
    synchronized (lock) {
      gl.glDeleteTextures(n, textures, offset);
    }
  }

  /**
   * Fills the range from its end backwards. With n=3 and nextId=5, the slots get ids[offset+2]=5,
   * ids[offset+1]=6 and ids[offset]=7.
   */
  public static void generateIds(final int n, final int[] ids, final int offset) {
    int i = n;
    synchronized (lock) {
      while (i-- > 0) {
        ids[offset + i] = nextId++;
      }
    }
  }

  public static int newId() {
    synchronized (lock) {
      return nextId++;
    }
  }

}

/*
 * Pools native square-tile bitmaps so they can be reused. obtain takes bitmaps from the pool
 * first, creates the rest, and records every one in the in-use map and byte count. release moves
 * bitmaps back into the pool, then closes pooled bitmaps until in-use plus pooled bytes fit under
 * half the maximum heap. clear closes every pooled bitmap. All state is static, is guarded by one
 * lock, and is shared by every caller.
 */
package org.velnerix.read.gl;

import android.util.SparseArray;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

import org.velnerix.App;
import org.velnerix.jni.JniBitmap;

import cyrenor.android.utils.L;
import cyrenor.android.utils.io.CyrenorFileUtils;

public class JniBitmapCache {

  /**
   * The size limit that release trims to.
   */
  private static final long maxSize = Runtime.getRuntime().maxMemory() / 2;
  private static long pooledSize = 0;
  private static long inUseSize = 0;

  private static SparseArray<JniBitmap> inUse = new SparseArray<JniBitmap>();
  private static Queue<JniBitmap> pool = new ArrayDeque<JniBitmap>();

  private static ReentrantLock lock = new ReentrantLock();

  public static JniBitmap[] obtain(int tileSize, int fullSize) {
    lock.lock();
    try {
      // Four bytes per pixel, so a 256-pixel tile takes 262144 bytes. Pooled bitmaps are expected
      // to have this size, and debug builds throw on a mismatch.
      int bytesSize = tileSize * 4 * tileSize;
      JniBitmap[] result = new JniBitmap[fullSize];

      int idx = 0;
      while (!pool.isEmpty() && idx < fullSize) {
        final JniBitmap jniBitmap = pool.poll();
        if (App.DEBUG) {
          if (inUse.get(jniBitmap.getId(), null) != null) {
            throw new IllegalStateException();
          }
          if (jniBitmap.getSize() != bytesSize) {
            throw new IllegalStateException();
          }
        }
        // Rewinds the reused buffer so the new owner reads and writes it from position 0.
        jniBitmap.getBuffer().rewind();
        jniBitmap.setWidth(tileSize);
        jniBitmap.setHeight(tileSize);
        pooledSize -= jniBitmap.getSize();
        inUse.append(jniBitmap.getId(), jniBitmap);
        inUseSize += jniBitmap.getSize();
        result[idx++] = jniBitmap;
      }

      // Count still missing after draining the pool: if 6 are requested and 4 are pooled, 2 new
      // bitmaps are created.
      final int create = fullSize - idx;

      if (create > 0) {
        for (int i = 0; i < create; ++i) {
          final JniBitmap jniBitmap = new JniBitmap(tileSize, tileSize);
          result[idx++] = jniBitmap;
          inUse.append(jniBitmap.getId(), jniBitmap);
          inUseSize += jniBitmap.getSize();
        }
      }
      if (App.DEBUG) {
        L.info(
            "JniBitmapCache GET. In use " + inUse.size() + ", in pool " + pool.size() +
                ", total " + (pool.size() + inUse.size()) +
                ", max size " + (maxSize / 1000000) +
                ", size " + ((inUseSize + pooledSize) / 1000000));
      }
      return result;
    } finally {
      lock.unlock();
    }
  }

  public static void release(JniBitmap[] bitmaps) {
    if (bitmaps == null) return;

    lock.lock();
    try {
      for (JniBitmap jniBitmap : bitmaps) {
        if (App.DEBUG) {
          // In debug builds, releasing a bitmap that is not the registered in-use instance, for
          // example one released twice, throws.
          if (inUse.get(jniBitmap.getId(), null) != jniBitmap) {
            throw new IllegalStateException();
          }
        }
        inUse.remove(jniBitmap.getId());
        inUseSize -= jniBitmap.getSize();
        pool.add(jniBitmap);
        pooledSize += jniBitmap.getSize();
      }

      long size = maxSize;
      trimTo(size);
      if (App.DEBUG) {
        L.info(
            "JniBitmapCache GET. In use " + inUse.size() + ", in pool " + pool.size() +
                ", total " + (pool.size() + inUse.size()) +
                ", max size " + (size / 1000000) +
                ", size " + ((inUseSize + pooledSize) / 1000000));
      }

    } finally {
      lock.unlock();
    }
  }

  public static void clear() {
    lock.lock();
    try {
      // A limit of 0 closes every pooled bitmap; bitmaps still in use are only counted, never
      // closed.
      trimTo(0L);
      if (App.DEBUG) {
        L.info(
            "JniBitmapCache GET. In use " + inUse.size() + ", in pool " + pool.size() +
                ", total " + (pool.size() + inUse.size()) +
                ", max size " + (maxSize / 1000000) +
                ", size " + ((inUseSize + pooledSize) / 1000000));
      }
    } finally {
      lock.unlock();
    }
  }

  private static void trimTo(long maxSize) {
    // In-use bytes count toward the total but cannot be trimmed, so the loop stops once the pool
    // is empty. With 300 MB in use and a 256 MB limit, the whole pool is closed.
    while (pooledSize + inUseSize > maxSize && !pool.isEmpty()) {
      JniBitmap bitmap = pool.poll();
      if (bitmap != null) {
        CyrenorFileUtils.closeQuietly(bitmap);
        pooledSize -= bitmap.getSize();
      }
    }
  }
}

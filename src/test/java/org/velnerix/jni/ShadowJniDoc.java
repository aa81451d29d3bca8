/*
 * Routes each native method of JniDoc, when Robolectric loads it, to the static DocEngine method
 * with the same arguments and returns that result unchanged. Tests can then open documents, size
 * and render pages, and read text, outline, speech and links without native code. The methods keep
 * no state. Any state that one call leaves for a later one, such as an open document or page,
 * lives in DocEngine.
 */
package org.velnerix.jni;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Binds JniDoc's native methods to the engine stand-in (stubs/org/velnerix/jni/DocEngine) in the
 * Robolectric host; registered in robolectric.properties, with org.velnerix.jni instrumented.
 * JniDoc itself stays as written.
 */
@Implements(JniDoc.class)
@DoNotInstrument
public class ShadowJniDoc {

  @Implementation
  protected static int forkJni(String r, String path, String quota, String rules) {
    return DocEngine.fork(r, path, quota, rules);
  }

  @Implementation
  protected static int killJni(int core) {
    return DocEngine.kill(core);
  }

  @Implementation
  protected static int openJni(int core, int fd, String file, int tag, long size, String password) {
    return DocEngine.open(core, fd, file, tag, size, password);
  }

  @Implementation
  protected static int destroyJni(int core) {
    return DocEngine.destroy(core);
  }

  @Implementation
  protected static int pageOpenJni(int core, int pageno, boolean compress) {
    return DocEngine.pageOpen(core, pageno, compress);
  }

  @Implementation
  protected static int pageFreeJni(int core, int pageno) {
    return DocEngine.pageFree(core, pageno);
  }

  /**
   * array is the caller's own int[], so whatever DocEngine.pageGetSize writes into it is seen by
   * the caller after this returns.
   */
  @Implementation
  protected static int pageGetSizeJni(int core, int pageno, int[] array) {
    return DocEngine.pageGetSize(core, pageno, array);
  }

  /**
   * The ByteBuffer is handed back as DocEngine returns it, so its size and pixel layout follow
   * width, height and binarize exactly as DocEngine builds them.
   */
  @Implementation
  protected static ByteBuffer pageRenderJni(int core, int pageno, int width, int height, float[] matrix, boolean binarize) {
    return DocEngine.pageRender(core, pageno, width, height, matrix, binarize);
  }

  @Implementation
  protected static ArrayList<Object> pageTextJni(int core, int pageno) {
    return DocEngine.pageText(core, pageno);
  }

  @Implementation
  protected static ArrayList<Object> getOutlineJni(int core) {
    return DocEngine.getOutline(core);
  }

  @Implementation
  protected static ArrayList<Object> speechStartJni(int core, int pageno, String voice) {
    return DocEngine.speechText(core, pageno);
  }

  @Implementation
  protected static ArrayList<Object> speechTextJni(int core, int pageno) {
    return DocEngine.speechText(core, pageno);
  }

  @Implementation
  protected static ArrayList<Object> speechRectJni(int core, int pageno) {
    return DocEngine.speechRect(core, pageno);
  }

  @Implementation
  protected static ArrayList<Object> pageLinksJni(int core, int pageno) {
    return DocEngine.pageLinks(core, pageno);
  }
}

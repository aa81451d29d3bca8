/*
 * Bridges Java code to native code that works on documents by page, through static methods only:
 * each public method passes its arguments unchanged to a private native method named after it plus
 * a Jni suffix and returns that method's result. Nearly all calls take an int core as their first
 * argument, and since the class keeps no handle of its own, the caller supplies it on every call.
 * Results come back directly as an int, String, ByteBuffer or list, or through arrays and lists
 * the caller passes in. getMeta alone adds logic around its native call.
 */
package org.velnerix.jni;

import android.annotation.SuppressLint;
import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.velnerix.App;

import cyrenor.android.utils.L;
import cyrenor.android.utils.CyrenorUtils;

/**
 * Has only static members and stores no document handle, so apart from the two static fields each
 * call depends only on its arguments and the native library.
 */
public class JniDoc {
  /**
   * Lint is suppressed because a static field holds a Context. The reference is read once, when
   * this class initializes, so later changes to CyrenorUtils.context are not seen here.
   */
  @SuppressLint("StaticFieldLeak")
  public static final Context context = CyrenorUtils.context;
  private static final L log = new L("JniDoc", App.LOG);

  /**
   * Like every list-returning wrapper here, hands back the native list as is, with elements typed
   * only as Object, so callers must know the layout the native side builds; a null from native
   * reaches the caller unchanged.
   */
  public static ArrayList<Object> getOutline(int core) {
    return getOutlineJni(core);
  }

  public static ArrayList<Object> pageText(int core, int pageno) {
    return pageTextJni(core, pageno);
  }

  public static ArrayList<Object> images(int core) {
    return imagesJni(core);
  }

  public static ArrayList<Object> pageImages(int core, int pageno) {
    return pageImagesJni(core, pageno);
  }

  public static ArrayList<Object> speechStart(int core, int pageno, String voice) {
    return speechStartJni(core, pageno, voice);
  }

  public static ArrayList<Object> speechText(int core, int pageno) {
    return speechTextJni(core, pageno);
  }

  public static ArrayList<Object> speechRect(int core, int pageno) {
    return speechRectJni(core, pageno);
  }

  public static ArrayList<Object> pageLinks(int core, int pageno) {
    return pageLinksJni(core, pageno);
  }

  public static ArrayList<Object> bookmarkRect(int core, String bookmark) {
    return bookmarkRectJni(core, bookmark);
  }

  public static ArrayList<Object> fontsAnalyze(int core, String path) {
    return fontsAnalyzeJni(core, path);
  }

  public static ArrayList<Object> searchRect(int core, String cpos) {
    return searchRectJni(core, cpos);
  }

  public static ArrayList<Object> searchText(int core, String cqry) {
    return searchTextJni(core, cqry);
  }

  public static ArrayList<Object> rarInfo(int core, String file, int fd) {
    return rarInfoJni(core, file, fd);
  }

  public static int destroy(int core) {
    return destroyJni(core);
  }

  public static int pageFree(int core, int pageno) {
    return pageFreeJni(core, pageno);

  }

  /**
   * One of the few entry points that takes no core handle; all five arguments, DBKeys included,
   * reach installFontsJni unchanged.
   */
  public static int installFonts(String fontsPath, String ligmapPath, String fontsFamilies,
                                 String fontsList, String[] DBKeys) {
    return installFontsJni(fontsPath, ligmapPath, fontsFamilies,
        fontsList, DBKeys);
  }

  /**
   * size is a long, so values above Integer.MAX_VALUE (2147483647) reach the native side without
   * the truncation an int parameter would force.
   */
  public static int open(int core, int fd, String file, int tag, long size, String password) {
    return openJni(core, fd, file, tag, size, password);
  }

  public static int rarExtract(int core, String file, int fd, int pageno, String coverPath) {
    return rarExtractJni(core, file, fd, pageno, coverPath);
  }

  public static int setFontsConfig(int core, int[] cfgSizes, String[] cfgDBKeys) {
    return setFontsConfigJni(core, cfgSizes, cfgDBKeys);
  }

  public static int setFontLigmap(int core, int st, String fontname, String path) {
    return setFontLigmapJni(core, st, fontname, path);
  }

  public static int convert(int pdoc, int fd, String r, int flags, int width, String path) {
    return convertJni(pdoc, fd, r, flags, width, path);
  }

  /**
   * The caller's list is passed by reference, so any elements the native side adds are visible to
   * the caller after return; the int result is returned as is.
   */
  public static int getImage(int core, String path, ArrayList<Object> array) {
    return getImageJni(core, path, array);
  }

  public static int kill(int core) {
    return killJni(core);
  }

  public static int fork(String r, String path, String quota, String rules) {
    return forkJni(r, path, quota, rules);
  }

  public static int pageOpen(int core, int pageno, boolean compress) {
    return pageOpenJni(core, pageno, compress);
  }

  /**
   * array is the caller's own int[]; any writes the native side makes to it show up in the
   * caller's array, since Java arrays are passed by reference.
   */
  public static int pageGetSize(int core, int pageno, int[] array) {
    return pageGetSizeJni(core, pageno, array);
  }

  /**
   * Returns the ByteBuffer produced by native code unchanged; matrix is handed over as the
   * caller's array, not copied here.
   */
  public static ByteBuffer pageRender(int core, int pageno, int width, int height, float[] matrix, boolean binarize) {
    return pageRenderJni(core, pageno, width, height, matrix, binarize);
  }

  /**
   * dst, like the array of pageGetSize, is the caller's float[] handed over by reference, so the
   * native side can write into it in place.
   */
  public static int pageSmartCrop(int core, int pageno, float bw, float bh, float size, float dx, float dy, float ratio, float[] dst) {
    return pageSmartCropJni(core, pageno, bw, bh, size, dx, dy, ratio, dst);
  }

  public static String pageSimpleText(int core, String rect) {
    return pageSimpleTextJni(core, rect);
  }

  public static String pageXPathFromIndex(int core, int offset) {
    return pageXPathFromIndexJni(core, offset);
  }

  public static String pageXPathFromRect(int core, String rect) {
    return pageXPathFromRectJni(core, rect);
  }

  public static int pageXPathToIndex(int core, String xml) {
    return pageXPathToIndexJni(core, xml);
  }

  public static String pageXPathListToIndex(int core, String xml) {
    return pageXPathListToIndexJni(core, xml);
  }

  public static int pageDictReg(int core, String word) {
    return pageDictRegJni(core, word);
  }

  public static String pageDictCheck(int core, int offset) {
    return pageDictCheckJni(core, offset);
  }

  public static int searchCount(int core, boolean nocase) {
    return searchCountJni(core, nocase);
  }

  public static int setConfig(int core, int[] cfgSizes, String[] cfgDBKeys) {
    return setConfigJni(core, cfgSizes, cfgDBKeys);
  }

  public static String getOpenReadEraVer(int core) {
    return getOpenReadEraVerJni(core);
  }

  public static int pageSpeechIngest(int core, int pageno, float x, float y) {
    return pageSpeechIngestJni(core, pageno, x, y);
  }

  /**
   * The only wrapper with its own handling: an OutOfMemoryError thrown during getMetaJni is
   * reported and turned into a -1 result, while any other exception or error propagates to the
   * caller.
   */
  public static int getMeta(int core, int pageno, String r, int flags, long size, ArrayList<Object> array) {
    // -1 is the result whenever getMetaJni does not complete, since tag keeps this starting value
    // when the catch runs.
    int tag = -1;
    try {
      tag = getMetaJni(core, pageno, r, flags, size, array);
    } catch (OutOfMemoryError e) {
      // The report wraps the original error as the cause of an IllegalStateException whose message
      // carries r and size, so both inputs of the failed call reach the report.
      String emsg = L.format("getMetadataJniCall: OOM: %s, %d", r, size);
      L.report(new IllegalStateException(emsg, e));
    }
    return tag;
  }


  /**
   * Each native method is private and called only by the public wrapper whose name it extends with
   * Jni; invoking any of them before the implementing library is loaded throws
   * UnsatisfiedLinkError.
   */
  private native static int setConfigJni(int core, int[] cfgSizes, String[] cfgDBKeys);

  private native static int setFontsConfigJni(int core, int[] cfgSizes, String[] cfgDBKeys);

  private native static int setFontLigmapJni(int core, int st, String fontname, String path);

  private native static int convertJni(int pdoc, int fd, String r, int flags, int width, String path);

  private native static int getImageJni(int core, String path, ArrayList<Object> array);

  private native static ArrayList<Object> getOutlineJni(int core);

  private native static int getMetaJni(int core, int pageno, String r, int flags, long size, ArrayList<Object> array);

  private native static ArrayList<Object> pageTextJni(int core, int pageno);

  private native static ArrayList<Object> imagesJni(int core);

  private native static ArrayList<Object> pageImagesJni(int core, int pageno);

  private native static ArrayList<Object> speechStartJni(int core, int pageno, String voice);

  private native static ArrayList<Object> speechTextJni(int core, int pageno);

  private native static ArrayList<Object> speechRectJni(int core, int pageno);

  private native static ArrayList<Object> pageLinksJni(int core, int pageno);

  private native static ArrayList<Object> bookmarkRectJni(int core, String bookmark);

  private native static ArrayList<Object> fontsAnalyzeJni(int core, String path);

  private native static ArrayList<Object> rarInfoJni(int core, String file, int fd);

  private native static ArrayList<Object> searchRectJni(int core, String cpos);

  private native static ArrayList<Object> searchTextJni(int core, String cpos);

  private native static int rarExtractJni(int core, String file, int fd, int pageno, String coverPath);

  private native static int searchCountJni(int core, boolean nocase);

  private native static int destroyJni(int core);

  private native static int killJni(int core);

  private native static int forkJni(String r, String path, String quota, String rules);

  private native static int openJni(int core, int fd, String file, int tag, long size, String password);

  private native static int pageOpenJni(int core, int pageno, boolean compress);

  private native static ByteBuffer pageRenderJni(int core, int pageno, int width, int height, float[] matrix, boolean binarize);

  private native static int pageSmartCropJni(int core, int pageno, float bw, float bh, float size, float dx, float dy, float ratio, float[] dst);

  private native static String pageSimpleTextJni(int core, String rect);

  private native static String pageXPathFromIndexJni(int core, int offset);

  private native static String pageXPathFromRectJni(int core, String rect);

  private native static int pageXPathToIndexJni(int core, String xml);

  private native static String pageXPathListToIndexJni(int core, String xml);

  private native static int pageDictRegJni(int core, String word);

  private native static String pageDictCheckJni(int core, int offset);

  private native static int pageGetSizeJni(int core, int pageno, int[] array);

  private native static int installFontsJni(String fontsPath, String ligmapPath, String fontsFamilies,
                                            String fontsList, String[] fontNames);

  private native static int pageFreeJni(int core, int pageno);

  private native static String getOpenReadEraVerJni(int core);

  private native static int pageSpeechIngestJni(int core, int pageno, float x, float y);
}

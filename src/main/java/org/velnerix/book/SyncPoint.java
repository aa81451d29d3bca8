/*
 * Describes a sync checkpoint by an upper bound, a lower bound and a device id, and names it with
 * the text "xmax-xmin-devId". parse also accepts the short "xmax-devId" form, in which xmin is 0.
 * A point is built from values or from a cursor row, and pointId stays 0 unless it comes from a
 * row.
 */
package org.velnerix.book;

import android.database.Cursor;

public class SyncPoint {
  public static final SyncPoint[] EMPTY = new SyncPoint[0];
  public final long pointId;
  public final String name;
  public final String devId;
  public final long xmax;
  public final long xmin;

  public SyncPoint(long xmax, long xmin, String devId) {
    pointId = 0;
    this.devId = devId;
    this.xmax = xmax;
    this.xmin = xmin;
    // name always uses the three-part form, so a point parsed from "20-abc" is named "20-0-abc".
    name = formatName(xmax, xmin, devId);
  }

  public SyncPoint(Cursor cursor) {
    pointId = cursor.getLong(cursor.getColumnIndex("sync_point_id"));
    final String devId = cursor.getString(cursor.getColumnIndex("sync_point_devid"));
    this.devId = devId;
    xmax = cursor.getLong(cursor.getColumnIndex("sync_point_xmax"));
    xmin = cursor.getLong(cursor.getColumnIndex("sync_point_xmin"));
    name = formatName(xmax, xmin, devId);
  }

  /**
   * For example, "20-5-abc" gives xmax 20, xmin 5 and device "abc". Because the text is split on
   * every hyphen, "20-5-a-b" has four parts and throws, and in "20-a-b" the middle part "a" fails
   * Long.parseLong.
   */
  public static SyncPoint parse(String syncPoint) {
    if (!syncPoint.contains("-")) {
      throw new IllegalStateException("bad name " + syncPoint);
    }
    final String[] parts = syncPoint.split("-");
    if (parts.length < 2 || parts.length > 3) {
      throw new IllegalStateException();
    }

    final long xmax = Long.parseLong(parts[0]);
    final long min = parseXmin(parts);
    final String devId = devIdOf(parts);
    // An xmax of 0 or an empty device id is rejected; xmin may equal xmax but not exceed it.
    if (xmax == 0 || devId.isEmpty()) {
      throw new IllegalStateException("xmax == 0 || devid.isEmpty()");
    }
    if (min > xmax) {
      throw new IllegalStateException("xmin > xmax");
    }
    return new SyncPoint(xmax, min, devId);
  }

  private static String devIdOf(String[] parts) {
    return (parts.length == 2) ? parts[1] : parts[2];
  }

  public static String formatName(long xmax, long xmin, String devId) {
    return xmax + "-" + xmin + "-" + devId;
  }

  public static String formatShortName(long xmax, String devId) {
    return xmax + "-" + devId;
  }

  private static long parseXmin(String[] parts) {
    return (parts.length == 2) ? 0 : Long.parseLong(parts[1]);
  }

  @Override
  public String toString() {
    return "SyncPoint{" +
        "id=" + pointId +
        ", name='" + name + '\'' +
        ", devId='" + devId + '\'' +
        ", xmax=" + xmax +
        ", xmin=" + xmin +
        '}';
  }
}

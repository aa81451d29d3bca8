/*
 * Maps a stored integer id to a colour constant. byId and colorOf are the lookups, and both fall
 * back to GRAY.
 */
package org.velnerix.library;

/**
 * The highlight colours of citations and dictionary marks, by id: a translucent day and night fill
 * each; getColor() is the opaque day colour for lines.
 */
public enum Highlights {
    GRAY(0, 0x60A0A0A0, 0x60606060),
    YELLOW(1, 0x60FFEB3B, 0x60A08A1E),
    GREEN(2, 0x604CAF50, 0x60306E33),
    BLUE(3, 0x601EABDF, 0x60146E8F),
    RED(4, 0x60F44336, 0x609A2A22);

    public final int id;
    public final int dayColor;
    public final int nightColor;

    Highlights(int id, int dayColor, int nightColor) {
        this.id = id;
        this.dayColor = dayColor;
        this.nightColor = nightColor;
    }

    public int getColor() {
        // ORing in 0xFF000000 sets the alpha byte to full, so 0x60FFEB3B becomes 0xFFFFEB3B.
        return dayColor | 0xFF000000;
    }

    /** The highlight with id; GRAY for an unknown one. */
    public static Highlights byId(int id) {
        for (Highlights h : values()) {
            if (h.id == id) {
                return h;
            }
        }
        // Ids outside 0 to 4, e.g. from stored data, still draw, in gray.
        return GRAY;
    }

    public static int colorOf(int id) {
        return byId(id).getColor();
    }
}

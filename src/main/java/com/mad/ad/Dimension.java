package com.mad.ad;

/**
 * Width and height of a banner, in density-independent units unless a caller says otherwise
 */
public final class Dimension {
    private int width;
    private int heigth;

    public Dimension(int width, int heigth) {
        this.width = width;
        this.heigth = heigth;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeigth() {
        return heigth;
    }

    public void setHeigth(int heigth) {
        this.heigth = heigth;
    }

    /**
     * Parses "WIDTHxHEIGHT", for example "320x50". Returns a new instance, 0x0 when the value
     * cannot be parsed.
     */
    public static Dimension prepareDimension(String value) {
        if (value != null) {
            String[] sides = value.trim().toLowerCase().split("x");
            if (sides.length == 2) {
                try {
                    return new Dimension(Integer.parseInt(sides[0].trim()), Integer.parseInt(sides[1].trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return new Dimension(0, 0);
    }
}

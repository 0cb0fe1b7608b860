// Stand-in for the Paper API: an RGB colour.
package org.bukkit;

/**
 * The record constructor is public and takes any ints, while Bukkit's Color is made only through
 * its checked factories.
 */
public record Color(int red, int green, int blue) {

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Colour out of range: " + red + "," + green + "," + blue);
        }
        return new Color(red, green, blue);
    }

    @Override
    public String toString() { return "colour " + red + "," + green + "," + blue; }
}

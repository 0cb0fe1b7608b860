// Stand-in for the Paper API: particle types.
package org.bukkit;

public enum Particle {
    DUST, CRIT, DAMAGE_INDICATOR, FALLING_DUST, BLOCK;

    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * Accepts a null colour, which Bukkit rejects.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        @Override
        public String toString() { return color + " size " + size; }
    }
}

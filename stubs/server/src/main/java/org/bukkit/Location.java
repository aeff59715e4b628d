// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit;

/**
 * Unlike Bukkit's, it has no getters, yaw or pitch.
 */
public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return (world == null ? "?" : world.getName()) + "(" + x + ", " + y + ", " + z + ")";
    }
}

// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit;

import org.bukkit.block.Block;

public final class Location {

    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Block getBlock() { return world.getBlockAt(this); }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public String toString() {
        // Prints just the coordinates, whereas Bukkit's Location also names the world, pitch and
        // yaw.
        return x + " " + y + " " + z;
    }
}

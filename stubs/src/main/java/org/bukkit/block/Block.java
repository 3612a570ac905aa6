// Stand-in for the Bukkit API, not the real thing: one block of a world, with what its state keeps.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.inventory.Inventory;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private BlockData data = new BlockData();
    /** The live contents of a container, else null. */
    Inventory inventory;
    String[] lines = {"", "", "", ""};
    boolean waxed;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    /** A new type starts with fresh data, an empty inventory if it is a container, and blank lines. */
    public void setType(Material type) {
        this.type = type;
        data = type == Material.OAK_WALL_SIGN ? new WallSign() : new BlockData();
        boolean container = type == Material.CHEST || type == Material.TRAPPED_CHEST || type == Material.BARREL;
        inventory = container ? new Inventory(27, type.name()) : null;
        lines = new String[] {"", "", "", ""};
        waxed = false;
    }

    public BlockState getState() {
        if (inventory != null) return new Container(this);
        if (type == Material.OAK_SIGN || type == Material.OAK_WALL_SIGN) return new Sign(this);
        return new BlockState(this);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.modX, y, z + face.modZ);
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(BlockData data) {
        this.data = data.clone();
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}

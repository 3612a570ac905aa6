// Stand-in for the Bukkit API, not the real thing: the data of a wall sign, the way its front looks.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class WallSign extends BlockData {
    private BlockFace facing = BlockFace.NORTH;

    public BlockFace getFacing() {
        return facing;
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }
}

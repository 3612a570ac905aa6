// Stand-in for the Bukkit API, not the real thing: a block's data, handed out as a copy.
package org.bukkit.block.data;

public class BlockData implements Cloneable {
    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the Bukkit API, not the real thing: the state of a sign; update writes it to the block.
package org.bukkit.block;

public class Sign extends BlockState {
    private final String[] lines;
    private boolean waxed;

    public Sign(Block block) {
        super(block);
        lines = block.lines.clone();
        waxed = block.waxed;
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    public boolean isWaxed() {
        return waxed;
    }

    public void setWaxed(boolean waxed) {
        this.waxed = waxed;
    }

    /** Without force, nothing is written once the block is no longer a sign. */
    public boolean update(boolean force) {
        if (!force && !block.getType().name().contains("SIGN")) return false;
        block.lines = lines.clone();
        block.waxed = waxed;
        return true;
    }
}

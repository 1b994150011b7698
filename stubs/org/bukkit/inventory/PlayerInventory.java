package org.bukkit.inventory;

/** Stand-in for Paper's PlayerInventory: the helmet slot. */
public final class PlayerInventory {
    private ItemStack helmet;

    public ItemStack getHelmet() {
        return helmet;
    }

    public void setHelmet(ItemStack helmet) {
        this.helmet = helmet;
    }
}

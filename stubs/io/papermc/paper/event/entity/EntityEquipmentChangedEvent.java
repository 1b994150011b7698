/*
 * Declares no handler list, unlike Paper events, which must provide getHandlers and
 * getHandlerList.
 */
package io.papermc.paper.event.entity;

import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's EntityEquipmentChangedEvent: the slots that changed, with their new items. */
public class EntityEquipmentChangedEvent extends Event {
    private final Entity entity;
    private final Map<EquipmentSlot, ItemStack> equipmentChanges;

    public EntityEquipmentChangedEvent(Entity entity, Map<EquipmentSlot, ItemStack> equipmentChanges) {
        this.entity = entity;
        this.equipmentChanges = equipmentChanges;
    }

    public Entity getEntity() {
        return entity;
    }

    public Map<EquipmentSlot, ItemStack> getEquipmentChanges() {
        return equipmentChanges;
    }
}

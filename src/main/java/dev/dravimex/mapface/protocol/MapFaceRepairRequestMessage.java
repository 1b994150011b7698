/*
 * Repair request record naming a wearer entity id and a map id; its kind is REPAIR_REQUEST.
 */
package dev.dravimex.mapface.protocol;

public record MapFaceRepairRequestMessage(int wearerEntityId, int mapId) implements MapFaceControlMessage {
	@Override
	public MapFaceControlMessageType type() {
		return MapFaceControlMessageType.REPAIR_REQUEST;
	}
}

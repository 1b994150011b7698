/*
 * Gives each control message kind a fixed integer id, written as the first payload byte, and looks
 * kinds up by that id.
 */
package dev.dravimex.mapface.protocol;

public enum MapFaceControlMessageType {
	HELLO(1),
	HELLO_ACK(2),
	REPAIR_REQUEST(3);

	private final int wireId;

	MapFaceControlMessageType(int wireId) {
		this.wireId = wireId;
	}

	public int wireId() {
		return this.wireId;
	}

	/**
	 * Linear scan over the constants; unmatched ids, such as 0 or 4, throw
	 * IllegalArgumentException.
	 */
	public static MapFaceControlMessageType fromWireId(int wireId) {
		for (MapFaceControlMessageType type : values()) {
			if (type.wireId == wireId) {
				return type;
			}
		}

		throw new IllegalArgumentException("Unknown MapFace control message id: " + wireId);
	}
}

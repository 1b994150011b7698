/*
 * Holds shared constants for the control protocol (channel name, protocol version and a capability
 * value) and cannot be instantiated.
 */
package dev.dravimex.mapface.protocol;

public final class MapFaceProtocol {
	public static final String CHANNEL = "mapface:control";
	public static final int PROTOCOL_VERSION = 1;
	public static final int CAPABILITY_REPAIR_REQUEST = 1;

	private MapFaceProtocol() {
	}
}

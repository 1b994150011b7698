/*
 * Opening handshake record with a protocol version, a client mod version string and a capability
 * bitset; its kind is HELLO.
 */
package dev.dravimex.mapface.protocol;

public record MapFaceHelloMessage(int protocolVersion, String clientModVersion, int capabilitiesBitset) implements MapFaceControlMessage {
	@Override
	public MapFaceControlMessageType type() {
		return MapFaceControlMessageType.HELLO;
	}
}

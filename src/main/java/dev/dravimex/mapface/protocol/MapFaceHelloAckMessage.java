/*
 * Hello acknowledgement record carrying a protocol version and a repair-supported flag; its kind
 * is HELLO_ACK.
 */
package dev.dravimex.mapface.protocol;

public record MapFaceHelloAckMessage(int protocolVersion, boolean repairSupported) implements MapFaceControlMessage {
	@Override
	public MapFaceControlMessageType type() {
		return MapFaceControlMessageType.HELLO_ACK;
	}
}

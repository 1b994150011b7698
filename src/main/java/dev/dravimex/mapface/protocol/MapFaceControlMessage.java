/*
 * Sealed supertype of the three control records; each one reports its own kind through type().
 */
package dev.dravimex.mapface.protocol;

public sealed interface MapFaceControlMessage permits MapFaceHelloMessage, MapFaceHelloAckMessage, MapFaceRepairRequestMessage {
	MapFaceControlMessageType type();
}

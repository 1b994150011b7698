/*
 * Turns control messages into byte arrays and back: one wire-id byte, then the record's fields
 * through DataOutputStream and DataInputStream. encode and decode must keep the same field order,
 * because the payload carries no field markers.
 */
package dev.dravimex.mapface.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class MapFaceProtocolCodec {
	private MapFaceProtocolCodec() {
	}

	public static byte[] encode(MapFaceControlMessage message) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(output);
			data.writeByte(message.type().wireId());
			// The switch covers every permitted record of the sealed interface, so adding a new
			// record type fails compilation until it gets a case here.
			switch (message) {
				case MapFaceHelloMessage hello -> {
					data.writeInt(hello.protocolVersion());
					// writeUTF adds a two-byte length prefix and throws for strings that encode to
					// more than 65535 bytes, which surfaces as UncheckedIOException.
					data.writeUTF(hello.clientModVersion());
					data.writeInt(hello.capabilitiesBitset());
				}
				// For example, HelloAck(1, true) becomes 6 bytes: 02, then 00 00 00 01
				// (big-endian), then 01.
				case MapFaceHelloAckMessage helloAck -> {
					data.writeInt(helloAck.protocolVersion());
					data.writeBoolean(helloAck.repairSupported());
				}
				// A repair request is always 9 bytes: the id byte plus two 4-byte ints.
				case MapFaceRepairRequestMessage repairRequest -> {
					data.writeInt(repairRequest.wearerEntityId());
					data.writeInt(repairRequest.mapId());
				}
			}

			data.flush();
			return output.toByteArray();
		} catch (IOException exception) {
			throw new UncheckedIOException("Failed to encode MapFace control payload", exception);
		}
	}

	public static MapFaceControlMessage decode(byte[] payload) {
		try {
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(payload));
			// A truncated payload raises EOFException, which is wrapped below; an unknown id
			// throws IllegalArgumentException, which is not wrapped.
			MapFaceControlMessageType type = MapFaceControlMessageType.fromWireId(data.readUnsignedByte());
			return switch (type) {
				// Java evaluates constructor arguments left to right, so the reads follow the
				// encode order.
				case HELLO -> new MapFaceHelloMessage(data.readInt(), data.readUTF(), data.readInt());
				case HELLO_ACK -> new MapFaceHelloAckMessage(data.readInt(), data.readBoolean());
				case REPAIR_REQUEST -> new MapFaceRepairRequestMessage(data.readInt(), data.readInt());
			};
		} catch (IOException exception) {
			throw new UncheckedIOException("Failed to decode MapFace control payload", exception);
		}
	}
}

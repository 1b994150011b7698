/*
 * Round-trips each control message type through MapFaceProtocolCodec, then checks how decode
 * treats bad input: an unknown type byte throws IllegalArgumentException, and a payload one byte
 * short throws UncheckedIOException.
 */
package dev.dravimex.mapface.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MapFaceProtocolCodecTest {
	@Test
	void eachMessageComesBackEqual() {
		for (MapFaceControlMessage message : List.of(
			new MapFaceHelloMessage(1, "1.0.0", MapFaceProtocol.CAPABILITY_REPAIR_REQUEST),
			new MapFaceHelloAckMessage(1, true),
			new MapFaceRepairRequestMessage(42, 7))) {
			assertEquals(message, MapFaceProtocolCodec.decode(MapFaceProtocolCodec.encode(message)));
		}
	}

	@Test
	void unknownTypeAndTruncatedPayloadThrowAndTrailingBytesAreIgnored() {
		assertThrows(IllegalArgumentException.class, () -> MapFaceProtocolCodec.decode(new byte[] {9}));
		byte[] repair = MapFaceProtocolCodec.encode(new MapFaceRepairRequestMessage(42, 7));
		assertThrows(UncheckedIOException.class,
			() -> MapFaceProtocolCodec.decode(Arrays.copyOf(repair, repair.length - 1)));
		// Three zero bytes after a complete repair request are ignored, so decode reads only as
		// far as the message needs.
		assertEquals(new MapFaceRepairRequestMessage(42, 7),
			MapFaceProtocolCodec.decode(Arrays.copyOf(repair, repair.length + 3)));
	}
}

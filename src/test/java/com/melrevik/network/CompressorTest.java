/*
 * Checks that Compressor.compress output comes back through decompressToString and through a
 * java.util.zip.Inflater in its default zlib mode, and that decompressToString gives null for five
 * garbage bytes.
 */
package com.melrevik.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.zip.Inflater;

import org.junit.Test;

public class CompressorTest {

	// 서버와 같은 형식: 요청은 Deflate, 응답도 Deflate
	@Test
	public void compressedJsonInflatesBackAndReadsAsPlainDeflate() throws Exception {
		StringBuilder json = new StringBuilder("{\"command\":\"signIn\",\"name\":\"돈톡\",\"list\":[");
		for (int i = 0; i < 500; i++) json.append(i).append(',');
		json.append("0]}");
		Compressor c = new Compressor();
		byte[] packed = c.compress(json.toString());
		assertEquals(json.toString(), c.decompressToString(packed));

		Inflater inflater = new Inflater();
		inflater.setInput(packed);
		// Each char here takes at most three UTF-8 bytes, so this buffer holds everything one
		// inflate call gives back.
		byte[] out = new byte[json.length() * 3];
		int n = inflater.inflate(out);
		assertEquals(json.toString(), new String(out, 0, n, "UTF-8"));
	}

	@Test
	public void garbageDoesNotInflate() {
		assertNull(new Compressor().decompressToString(new byte[] { 1, 2, 3, 4, 5 }));
	}
}

package com.solvora.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class PBKDF2Test {
	@Test
	void matchesTheRfc6070Vectors() throws Exception {
		assertEquals("4b007901b765489abead49d926f721d065a429c1",
			HexFormat.of().formatHex(PBKDF2.deriveKey("password".getBytes(), "salt".getBytes(), 4096, 20)));
		// A key longer than one HMAC-SHA1 block is cut from the second block.
		assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038",
			HexFormat.of().formatHex(PBKDF2.deriveKey("passwordPASSWORDpassword".getBytes(),
				"saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(), 4096, 25)));
	}
}

/*
 * save writes a signing properties file through SigningProperties with four fixed values, either
 * plain or encrypted under a password. The tests read it back without a password, with a wrong one
 * and with the right one, for three cipher transformations. The last test replaces the stored
 * checksum with a plain SHA-256 of the two passwords and expects the file to still load.
 */
package com.solvora.boxer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SigningPropertiesTest {
	@TempDir
	File dir;

	/** Saves the four properties with the algorithm (null: plain) and answers the file. */
	File save(String algorithm) throws Exception {
		// createTempFile gives each call a new name, so the three saves in the loop never share a
		// file.
		File file = File.createTempFile("signing", ".properties", dir);
		SigningProperties p = SigningProperties.load(file);
		p.setKeystoreFilename("/keys/store.p12");
		// This password has 17 characters, one more than a 16-byte AES block, so the encrypted
		// value does not fill whole blocks.
		p.setKeystorePassword("store pass of 17b");
		p.setKeyAlias("me");
		p.setKeyPassword("k");
		// A null algorithm also passes a null password, which gives the plain file.
		p.save(file, algorithm, algorithm == null ? null : "open sesame");
		return file;
	}

	static void assertProperties(SigningProperties p) {
		assertEquals("/keys/store.p12", p.getKeystoreFilename());
		assertEquals("store pass of 17b", p.getKeystorePassword());
		assertEquals("me", p.getKeyAlias());
		assertEquals("k", p.getKeyPassword());
	}

	@Test
	void aPlainFileReadsBackWithoutAPassword() throws Exception {
		SigningProperties p = SigningProperties.load(save(null));
		assertProperties(p);
		assertNull(p.getCipher());
	}

	@Test
	void blowfishAndAesFilesReadBackOnlyWithTheirPassword() throws Exception {
		for (String algorithm : new String[] { "Blowfish/CFB/NoPadding", "AES/CFB/NoPadding", "AES" }) {
			File file = save(algorithm);
			// No form of the keystore password may appear in clear text in an encrypted file.
			assertFalse(Files.readString(file.toPath()).contains("store pass"));
			// Loading without a password must throw. The password with one letter changed must
			// throw with the message "Wrong password".
			assertThrows(SigningProperties.PasswordRequiredException.class, () -> SigningProperties.load(file));
			assertEquals("Wrong password", assertThrows(SigningProperties.PasswordRequiredException.class,
				() -> SigningProperties.load(file, "open sesamE")).getMessage());
			assertProperties(SigningProperties.load(file, "open sesame"));
		}
	}

	@Test
	void theChecksumCannotBeCheckedWithoutThePasswordAndAnOlderPlainOneStillReads() throws Exception {
		File file = save("AES/CFB/NoPadding");
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		// The plain checksum is SHA-256 over the keystore and key passwords joined by a newline,
		// then Base64-encoded.
		String plain = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
			.digest("store pass of 17b\nk".getBytes(StandardCharsets.UTF_8)));
		// The stored checksum must differ from the plain one, so it cannot be checked without the
		// password.
		assertNotEquals(plain, props.getProperty("encryption-checksum"));
		props.setProperty("encryption-checksum", plain);
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
		// After the plain checksum is written in its place, the file must still load with the
		// right password.
		assertProperties(SigningProperties.load(file, "open sesame"));
	}
}

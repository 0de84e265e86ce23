/*
 * Writes archives with TapeArchive.Writer and checks them with the system tar command. The entries
 * are then read back with TapeArchive.Reader. The tar helper runs tar in a given folder, asserts
 * exit code 0 and answers the merged output. A second test expects the writer to refuse bad entry
 * names, and a write with no entry open.
 */
package com.solvora.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TapeArchiveTest {
	@TempDir
	File dir;

	static String tar(File workDir, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("tar"));
		command.addAll(List.of(args));
		// Merging stderr into stdout puts a tar failure message into the assertion text, and one
		// read drains the only pipe.
		Process p = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
		String text = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), text);
		return text;
	}

	@Test
	void gnuTarListsAndExtractsWhatWriterWritesAndReaderReadsItBack() throws Exception {
		// 700 bytes is more than one 512-byte tar block, so this content spans two blocks and a
		// partly filled last block.
		String big = "x".repeat(700);
		File file = new File(dir, "a.tar");
		try (TapeArchive.Writer tar = new TapeArchive.Writer(file)) {
			// 1,000,000,000,000 ms is exactly 1,000,000,000 seconds, so tar's whole-second times
			// lose nothing, and lastModified after extraction must match.
			tar.addEntry("top/big.txt").setMTime(1_000_000_000_000L);
			tar.write(big.getBytes());
			// The backslashes are expected to be stored as slashes, as the listing below shows for
			// top/sub/small.txt.
			tar.addEntry("top\\sub\\small.txt");
			tar.write("small".getBytes());
		}
		assertEquals("top/big.txt\ntop/sub/small.txt\n", tar(dir, "-tf", "a.tar"));
		tar(dir, "-xf", "a.tar");
		assertEquals(big, Files.readString(new File(dir, "top/big.txt").toPath()));
		assertEquals("small", Files.readString(new File(dir, "top/sub/small.txt").toPath()));
		assertEquals(1_000_000_000_000L, new File(dir, "top/big.txt").lastModified());

		List<String> read = new ArrayList<>();
		try (TapeArchive.Reader reader = new TapeArchive.Reader(file)) {
			// Each entry's stream is read to the end and closed before the loop moves to the next
			// entry.
			for (TapeArchive.Entry entry : reader)
				try (InputStream in = entry.getInputStream()) {
					read.add(entry.getName() + "=" + new String(in.readAllBytes()));
				}
		}
		assertEquals(List.of("top/big.txt=" + big, "top/sub/small.txt=small"), read);

		// A new archive written over the old file leaves nothing of the old one behind.
		try (TapeArchive.Writer tar = new TapeArchive.Writer(file)) {
			tar.addEntry("top/new.txt");
		}
		assertEquals("top/new.txt\n", tar(dir, "-tf", "a.tar"));
	}

	@Test
	void namesOutsideOneSubdirectoryOrTooLongAreRefused() throws Exception {
		try (TapeArchive.Writer tar = new TapeArchive.Writer(new File(dir, "b.tar"))) {
			// Names must lie under one top folder. A flat name, an absolute path and a ".." that
			// climbs out are each refused.
			assertThrows(IllegalArgumentException.class, () -> tar.addEntry("flat.txt"));
			assertThrows(IllegalArgumentException.class, () -> tar.addEntry("/root/x"));
			assertThrows(IllegalArgumentException.class, () -> tar.addEntry("a/../../x"));
			// "top/" plus 96 characters makes a 100-character name, which must be refused.
			assertThrows(IllegalArgumentException.class, () -> tar.addEntry("top/" + "n".repeat(96)));
			// No entry is open after the refused adds, so write throws IllegalStateException.
			assertThrows(IllegalStateException.class, () -> tar.write(new byte[1]));
		}
	}
}

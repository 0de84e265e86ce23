/*
 * Writes and reads tar-format archives built from 512-byte header blocks, each followed by the
 * entry's data padded to a multiple of 512 bytes. The Writer sets down a header with size 0 when
 * an entry is added, streams the data straight to the file, then goes back and rewrites that
 * header once the size is known. The Reader scans the headers once and caches them. Each entry it
 * returns can open a stream that reads that entry's data through the Reader's shared file.
 */
package com.solvora.archive;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class TapeArchive {
	public static class Writer implements Closeable {
		public Writer(File file) throws IOException {
			this.file = file;
			output = new RandomAccessFile(file, "rw");
			// A new archive replaces whatever the file held before.
			output.setLength(0);
		}

		/**
		 * Any open entry is finished first, so callers just add entries one after another and then
		 * close. The entry's offset is where its header starts, and its data begins 512 bytes
		 * later.
		 */
		public Entry addEntry(String inArchiveName) throws IOException {
			closeEntry();
			String name = inArchiveName.replace('\\', '/');
			int n = name.indexOf("/");
			// An index of 0 means a leading "/", and -1 means no directory part at all.
			if (n < 1) {
				if (n < 0) {
					throw new IllegalArgumentException("Name must specify at least one subdirectory level");
				} else {
					throw new IllegalArgumentException("Name must not begin at the root");
				}
			}
			if (name.startsWith("../") || name.indexOf("/../") > -1) {
				throw new IllegalArgumentException("Name cannot contain '..' (parent) directory references");
			}
			// The header's name field holds 99 chars and a zero terminator.
			if (name.length() >= 100) {
				throw new IllegalArgumentException("Name must be shorter than 100 characters: " + name);
			}
			currentEntry = new Entry(name, output.getFilePointer(), 0, null);
			writeHeaderRecord(currentEntry);
			return currentEntry;
		}

		public void write(byte[] buffer) throws IOException {
			write(buffer, 0, buffer.length);
		}

		public void write(byte[] buffer, int start, int length) throws IOException {
			if (currentEntry == null) {
				throw new IllegalStateException("Must first 'add' an entry to the archive");
			}
			output.write(buffer, start, length);
		}

		@Override
		public void close() throws IOException {
			try {
				closeEntry();
			} finally {
				output.close();
			}
		}

		/**
		 * The size is everything written since the header. For example, 700 data bytes give 700 %
		 * 512 = 188, so 324 zero bytes are padded on. An exact multiple such as 1024 yields
		 * padding 512, which is skipped. The pointer is then put back after the padding so the
		 * next header follows on directly.
		 */
		private void closeEntry() throws IOException {
			if (currentEntry == null) {
				return;
			}
			long currentFilePos = output.getFilePointer();
			currentEntry.size = currentFilePos - (currentEntry.offset + 512);
			int padding = 512 - (int) (currentEntry.size % 512);
			if (padding < 512) {
				Arrays.fill(HEADER, 0, padding, (byte) 0);
				output.write(HEADER, 0, padding);
				currentFilePos += padding;
			}
			output.seek(currentEntry.offset);
			try {
				writeHeaderRecord(currentEntry);
			} finally {
				output.seek(currentFilePos);
			}
			currentEntry = null;
		}

		private void writeHeaderRecord(Entry curEntry) throws IOException {
			// HEADER is reused for each entry, so it is cleared before the fields are filled in.
			Arrays.fill(HEADER, 0, HEADER.length - 1, (byte) 0);
			int nameLen = curEntry.name.length();
			if (nameLen < 100) {
				for (int i = 0; i < nameLen; i++) {
					HEADER[i] = (byte) curEntry.name.charAt(i);
				}
			} else {
				System.err.println("NAME TOO LONG");
				HEADER[0] = 'X';
			}
			// The mode field gets the octal digits 0000700.
			HEADER[100] = '0';
			HEADER[101] = '0';
			HEADER[102] = '0';
			HEADER[103] = '0';
			HEADER[104] = '7';
			HEADER[105] = '0';
			HEADER[106] = '0';
			// size and modification time as 11 octal digits
			byte[] sizeBytes = String.format("%011o", curEntry.size).getBytes();
			for (int i = 0; i < 11; i++) {
				HEADER[124 + i] = sizeBytes[i];
			}
			// The stored mtime is divided by 1000 to give seconds; it stays 0 unless setMTime was
			// called.
			byte[] dateBytes = String.format("%011o", curEntry.mtime / 1000L).getBytes();
			for (int i = 0; i < 11; i++) {
				HEADER[136 + i] = dateBytes[i];
			}
			// The ustar magic and version are followed by the owner user name at 265 and the group
			// name at 297.
			HEADER[257] = 'u';
			HEADER[258] = 's';
			HEADER[259] = 't';
			HEADER[260] = 'a';
			HEADER[261] = 'r';
			HEADER[263] = HEADER[262] = ' ';
			HEADER[265] = 'n';
			HEADER[266] = 'o';
			HEADER[267] = 'b';
			HEADER[268] = 'o';
			HEADER[269] = 'd';
			HEADER[270] = 'y';
			HEADER[297] = 'n';
			HEADER[298] = 'o';
			HEADER[299] = 'b';
			HEADER[300] = 'o';
			HEADER[301] = 'd';
			HEADER[302] = 'y';
			// checksum field counts as spaces while the checksum is computed
			for (int i = 148; i < 148 + 8; i++) {
				HEADER[i] = ' ';
			}
			// The checksum is the unsigned sum of all 512 header bytes. It is written as six octal
			// digits, then a NUL, leaving the space already set at 155.
			int checksum = 0;
			for (int i = 0; i < 512; i++) {
				checksum += HEADER[i] & 0xff;
			}
			byte[] cksum = String.format("%06o", checksum).getBytes();
			for (int i = 0; i < 6; i++) {
				HEADER[148 + i] = cksum[i];
			}
			HEADER[154] = '\0';
			output.write(HEADER, 0, 512);
		}

		private final RandomAccessFile output;
		private final File file;
		private Entry currentEntry;

		private final byte[] HEADER = new byte[512];
	}

	public static class Reader implements Closeable, Iterable<Entry> {
		public Reader(File file) throws FileNotFoundException {
			this.file = file;
			input = new RandomAccessFile(file, "r");
		}

		@Override
		public Iterator<Entry> iterator() {
			// The first call scans the whole file under a lock and fills content. Later calls
			// reuse that list. Scanning ends at the first IOException, whether from a short read,
			// an empty record or a size this code does not decode.
			synchronized (this) {
				if (content == null) {
					content = new ArrayList<>();
					while (true) {
						try {
							Entry tarEntry = nextTarEntry();
							content.add(tarEntry);
							// This moves the pointer on by the entry's size, starting from where
							// nextTarEntry left it.
							input.seek(input.getFilePointer() + tarEntry.size);
						} catch (IOException x) {
							// done
							break;
						}
					}
				}
			}
			return content.iterator();
		}

		@Override
		public void close() throws IOException {
			input.close();
		}

		private Entry nextTarEntry() throws IOException {
			long offset = input.getFilePointer();
			int inBuffer = input.read(HEADER, 0, 512);
			if (inBuffer < 512) {
				throw new IOException("End of file");
			}
			StringBuilder name = new StringBuilder();
			for (int i = 0; i < 100; i++) {
				if (HEADER[i] == 0) {
					break;
				}
				name.append((char) HEADER[i]);
			}
			// A zero first size byte is taken as an all-zero end record. A byte with its high bit
			// set marks a base-256 size.
			if (HEADER[124] == 0) {
				throw new IOException("Empty record, end of file");
			} else if (HEADER[124] < 0) {
				throw new IOException("Base256 encoded file size not yet supported");
			}
			// The size field is 11 ASCII octal digits; "00000001274", for example, parses to 700.
			char[] sizeData = new char[] { (char) HEADER[124], (char) HEADER[125], (char) HEADER[126], (char) HEADER[127], (char) HEADER[128], (char) HEADER[129],
					(char) HEADER[130], (char) HEADER[131], (char) HEADER[132], (char) HEADER[133], (char) HEADER[134] };
			String sizeText = new String(sizeData);
			long size = Long.parseLong(sizeText, 8);
			int padding = 512 - (int) (size % 512);
			System.out.println(new StringBuilder("PADDING: ").append(padding).toString());
			if (padding < 512) {
				System.out.println(new StringBuilder("Skipping ").append(padding).append(" padding bytes").toString());
				input.seek(input.getFilePointer() + padding);
			}
			return new Entry(name.toString(), offset, size, this);
		}

		private final RandomAccessFile input;
		private final File file;
		private List<Entry> content;

		private final byte[] HEADER = new byte[512];
	}

	public static class Entry {
		public Entry setName(String name) {
			this.name = name;
			return this;
		}

		public String getName() {
			return this.name;
		}

		public Entry setUID(String uid) {
			this.uid = uid;
			return this;
		}

		public String getUID() {
			return this.uid;
		}

		public Entry setGID(String gid) {
			this.gid = gid;
			return this;
		}

		public String getGID() {
			return this.gid;
		}

		public Entry setUname(String uname) {
			this.uname = uname;
			return this;
		}

		public String getUname() {
			return this.uname;
		}

		public Entry setGname(String gname) {
			this.gname = gname;
			return this;
		}

		public String getGname() {
			return this.gname;
		}

		public Entry setMTime(long mtime) {
			this.mtime = mtime;
			return this;
		}

		public long getMTime() {
			return this.mtime;
		}

		public Entry setType(char type) {
			this.type = type;
			return this;
		}

		public char getType() {
			return this.type;
		}

		/**
		 * Only entries made by a Reader carry one; Writer entries pass null here.
		 */
		public InputStream getInputStream() {
			if (this.reader != null) {
				return new TarInputStream(this.reader.input, this);
			}
			throw new IllegalStateException("Must use a TarArchive.Reader (not .Writer) to read file contents");
		}

		private Entry(String name, long offset, long size, Reader reader) {
			this.name = name;
			this.offset = offset;
			this.size = size;
			this.reader = reader;
		}

		private long offset;
		private long size;
		private Reader reader;
		private String name;
		private String uid;
		private String gid;
		private String uname;
		private String gname;
		private char type;
		private long mtime;
		private String chksum;
		private char linkflag;
		private String linkName;
		private String magic;
		private String devmajor;
		private String devminor;
	}

	private TapeArchive() {}

	private static class TarInputStream extends InputStream {
		@Override
		public int read() throws IOException {
			// The lock is the RandomAccessFile shared with the Reader and all other entry streams.
			// The pointer is saved and restored so that reading here does not move the others'
			// position.
			synchronized (this.input) {
				if (consumed >= size) {
					return -1;
				}
				long pos = this.input.getFilePointer();
				try {
					// Each read seeks to its own place, past the 512-byte header, so streams on
					// different entries can be read in any interleaving.
					this.input.seek(this.offset + this.consumed);
					int read = this.input.read();
					if (read >= 0) {
						consumed++;
					}
					return read;
				} finally {
					this.input.seek(pos);
				}
			}
		}

		@Override
		public int read(byte[] buffer, int start, int length) throws IOException {
			synchronized (this.input) {
				if (consumed >= size) {
					return -1;
				}
				long pos = this.input.getFilePointer();
				try {
					this.input.seek(this.offset + this.consumed);
					// This caps the read at the bytes left in this entry, so it never reads into
					// the padding or the next header.
					int avail = (int) (size - consumed);
					int obtained = this.input.read(buffer, start, Math.min(avail, length));
					consumed += obtained;
					return obtained;
				} finally {
					this.input.seek(pos);
				}
			}
		}

		@Override
		public int available() {
			return (int) (this.size - this.consumed);
		}

		@Override
		public boolean markSupported() {
			return true;
		}

		@Override
		public void mark(int readLimit) {
			// readLimit is ignored, because reset only rewinds the consumed count, which needs no
			// buffering.
			mark = consumed;
		}

		@Override
		public void reset() {
			consumed = mark;
		}

		private TarInputStream(RandomAccessFile input, Entry entry) {
			this.input = input;
			this.offset = entry.offset + 512;
			this.size = entry.size;
		}

		private final RandomAccessFile input;
		private final long offset;
		private long consumed;
		private final long size;

		private long mark;
	}
}

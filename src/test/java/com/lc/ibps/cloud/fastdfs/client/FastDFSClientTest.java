/*
 * Runs FastDFSClient from the ExampleApplication context against the stub server that
 * StubServerTest starts once per JVM. Each test uploads its own file and works only on the id it
 * gets back, so the tests do not depend on their order or on each other's files. Between them they
 * cover upload and download, metadata reads and merges, size and CRC32, delete, appends to
 * appender files in the default and a named group, and failure for a group the server does not
 * know.
 */
package com.lc.ibps.cloud.fastdfs.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.cloud.fastdfs.StubServerTest;
import com.lc.ibps.cloud.fastdfs.example.ExampleApplication;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.zip.CRC32;

import org.csource.common.MyException;
import org.csource.fastdfs.FileInfo;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class FastDFSClientTest extends StubServerTest {

	/**
	 * Plain ASCII, so the byte count equals the character count, which the size checks rely on.
	 */
	private static final byte[] CONTENT = "hello, FastDFS".getBytes(StandardCharsets.UTF_8);

	@Autowired
	private FastDFSClient client;

	@Test
	void uploadThenDownloadGivesTheSameBytes() throws Exception {
		String fileId = client.uploadFile(CONTENT, "txt");
		assertArrayEquals(CONTENT, client.downloadFile(fileId));
	}

	@Test
	void metadataOfAnUploadComesBackAndAFileWithoutAnyGivesNull() throws Exception {
		String fileId = client.uploadFile(CONTENT, "txt", Map.of("author", "lc", "kind", "note"));
		assertEquals(Map.of("author", "lc", "kind", "note"), client.getFileMetadata(fileId));
		// The server answers ENOENT for a file whose metadata is empty, and the client turns that
		// into null rather than an empty map.
		assertNull(client.getFileMetadata(client.uploadFile(CONTENT, "txt", Collections.emptyMap())));
	}

	@Test
	void setMetadataMergesIntoWhatIsStored() throws Exception {
		String fileId = client.uploadFile(CONTENT, "txt", Map.of("a", "1", "b", "2"));
		// Returns 0 on success. The result shows a merge: a is kept, b is overwritten and c is
		// added. This is because the server clears the stored metadata only for the 'O' flag.
		assertEquals(0, client.setMetadata(fileId, Map.of("b", "3", "c", "4")));
		assertEquals(Map.of("a", "1", "b", "3", "c", "4"), client.getFileMetadata(fileId));
	}

	@Test
	void fileInfoGivesTheTrueSizeAndCrc32() throws Exception {
		FileInfo info = client.getFileInfo(client.uploadFile(CONTENT, "txt"));
		CRC32 crc = new CRC32();
		crc.update(CONTENT);
		assertEquals(CONTENT.length, info.getFileSize());
		// CRC32.getValue gives an unsigned 32-bit value in a long. Casting both sides compares
		// only the low 32 bits, so 0x80000000 matches whether it was read back as 2147483648 or as
		// -2147483648.
		assertEquals((int) crc.getValue(), (int) info.getCrc32());
	}

	@Test
	void deleteGivesZeroThenAnErrorForTheSameId() throws Exception {
		String fileId = client.uploadFile(CONTENT, "txt");
		assertEquals(0, client.deleteFile(fileId));
		// The second delete finds no file, so the storage status comes back nonzero instead of
		// throwing.
		assertNotEquals(0, client.deleteFile(fileId));
	}

	@Test
	void appenderFilesToTheDefaultAndANamedGroupGrowByAppend() throws Exception {
		byte[] more = " and more".getBytes(StandardCharsets.UTF_8);
		String both = "hello, FastDFS and more";
		// The first id goes through the tracker query without a group, and the second through the
		// query for group1. Appending works only on appender uploads.
		for (String fileId : new String[] {client.uploadAppenderFile(CONTENT, "log", null),
				client.uploadAppenderFile("group1", CONTENT, "log", null)}) {
			assertEquals(0, client.appendFile(fileId, more));
			assertEquals(both, new String(client.downloadFile(fileId), StandardCharsets.UTF_8));
			// The length of both is 23 characters, which is also 23 bytes.
			assertEquals(both.length(), client.getFileInfo(fileId).getFileSize());
		}
	}

	@Test
	void uploadToAnUnknownGroupFails() {
		// The tracker has no storage for group9 and returns an error status, which the client
		// raises as MyException.
		assertThrows(MyException.class, () -> client.uploadAppenderFile("group9", CONTENT, "log", null));
	}
}

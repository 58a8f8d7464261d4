/*
 * Stand-in for a FastDFS tracker and storage server, for this library's tests and example only.
 * Written from what the Java client sends and expects; it keeps files in memory in one group,
 * group1, and answers only the commands that the library's jobs use.
 * Start: java stubs/FastDFSServer.java [trackerPort] [storagePort] (defaults 22122 and 23000,
 * bound to 127.0.0.1).
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class FastDFSServer {

	static final String GROUP = "group1";
	static final String IP = "127.0.0.1";
	/** The size bit that marks an appender file in its name. */
	static final long APPENDER_MARK = 1L << 58;
	static final Map<String, StoredFile> FILES = new ConcurrentHashMap<>();
	static int storagePort;
	static int sequence;

	static class StoredFile {
		byte[] data;
		final boolean appender;
		final int created = (int) (System.currentTimeMillis() / 1000);
		final Map<String, String> meta = new LinkedHashMap<>();

		StoredFile(byte[] data, boolean appender) {
			this.data = data;
			this.appender = appender;
		}
	}

	public static void main(String[] args) throws IOException {
		int trackerPort = args.length > 0 ? Integer.parseInt(args[0]) : 22122;
		storagePort = args.length > 1 ? Integer.parseInt(args[1]) : 23000;
		InetAddress loopback = InetAddress.getByName(IP);
		ServerSocket tracker = new ServerSocket(trackerPort, 50, loopback);
		ServerSocket storage = new ServerSocket(storagePort, 50, loopback);
		new Thread(() -> accept(storage, false)).start();
		System.out.println("FastDFS stand-in: tracker " + IP + ":" + trackerPort + ", storage " + IP + ":" + storagePort);
		accept(tracker, true);
	}

	static void accept(ServerSocket server, boolean tracker) {
		while (true) {
			try {
				Socket socket = server.accept();
				new Thread(() -> serve(socket, tracker)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Many requests a connection: header = body length (8), command (1), status (1). */
	static void serve(Socket socket, boolean tracker) {
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				long length = in.readLong();
				byte cmd = in.readByte();
				in.readByte();
				byte[] body = new byte[(int) length];
				in.readFully(body);
				if (cmd == 82) { // QUIT
					return;
				}
				byte[] answer = new byte[0];
				byte status = 0;
				try {
					answer = tracker ? track(cmd, body) : store(cmd, ByteBuffer.wrap(body));
				} catch (NoSuchElementException e) {
					status = 2; // ENOENT
				} catch (RuntimeException e) {
					status = 22; // EINVAL
				}
				out.writeLong(answer.length);
				out.writeByte(100); // RESP
				out.writeByte(status);
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	static byte[] track(byte cmd, byte[] body) {
		switch (cmd) {
			case 111: // ACTIVE_TEST
				return new byte[0];
			case 104: // QUERY_STORE_WITH_GROUP_ONE
				if (!GROUP.equals(text(ByteBuffer.wrap(body), 16))) {
					throw new NoSuchElementException();
				}
				// group1 is known: answered as 101
			case 101: // QUERY_STORE_WITHOUT_GROUP_ONE: group, ip, port, store path index 0
				return ByteBuffer.allocate(40).put(fixed(GROUP, 16)).put(fixed(IP, 15)).putLong(storagePort).array();
			case 102: // QUERY_FETCH_ONE
			case 103: // QUERY_UPDATE
				return ByteBuffer.allocate(39).put(fixed(GROUP, 16)).put(fixed(IP, 15)).putLong(storagePort).array();
			default:
				throw new IllegalArgumentException("command " + cmd);
		}
	}

	static byte[] store(byte cmd, ByteBuffer body) {
		switch (cmd) {
			case 11: // UPLOAD_FILE: store path (1), size (8), extension (6), content
			case 23: { // UPLOAD_APPENDER_FILE
				body.get();
				byte[] data = new byte[(int) body.getLong()];
				String ext = text(body, 6);
				body.get(data);
				StoredFile file = new StoredFile(data, cmd == 23);
				String name = newName(file, ext);
				FILES.put(name, file);
				return ByteBuffer.allocate(16 + name.length()).put(fixed(GROUP, 16)).put(bytes(name)).array();
			}
			case 24: { // APPEND_FILE: name length (8), size (8), name, content
				int nameLength = (int) body.getLong();
				byte[] data = new byte[(int) body.getLong()];
				StoredFile file = find(GROUP, text(body, nameLength));
				body.get(data);
				if (!file.appender) {
					throw new IllegalArgumentException("not an appender file");
				}
				byte[] joined = Arrays.copyOf(file.data, file.data.length + data.length);
				System.arraycopy(data, 0, joined, file.data.length, data.length);
				file.data = joined;
				return new byte[0];
			}
			case 14: { // DOWNLOAD_FILE: offset (8), bytes (8, 0 for all), group, name
				int offset = (int) body.getLong();
				int count = (int) body.getLong();
				byte[] data = find(text(body, 16), text(body, body.remaining())).data;
				return Arrays.copyOfRange(data, offset, count == 0 ? data.length : offset + count);
			}
			case 12: { // DELETE_FILE: group, name
				String group = text(body, 16);
				String name = text(body, body.remaining());
				find(group, name);
				FILES.remove(name);
				return new byte[0];
			}
			case 13: { // SET_METADATA: name length (8), meta length (8), flag, group, name, meta
				int nameLength = (int) body.getLong();
				int metaLength = (int) body.getLong();
				byte flag = body.get();
				StoredFile file = find(text(body, 16), text(body, nameLength));
				if (flag == 'O') {
					file.meta.clear();
				}
				for (String record : text(body, metaLength).split("\u0001")) {
					String[] field = record.split("\u0002", 2);
					if (!record.isEmpty()) {
						file.meta.put(field[0], field.length > 1 ? field[1] : "");
					}
				}
				return new byte[0];
			}
			case 15: { // GET_METADATA: group, name; a file without any answers ENOENT
				StoredFile file = find(text(body, 16), text(body, body.remaining()));
				if (file.meta.isEmpty()) {
					throw new NoSuchElementException();
				}
				StringJoiner records = new StringJoiner("\u0001");
				file.meta.forEach((name, value) -> records.add(name + "\u0002" + value));
				return bytes(records.toString());
			}
			case 22: { // QUERY_FILE_INFO: group, name; size, create time, crc32 (8 each), source ip (16)
				StoredFile file = find(text(body, 16), text(body, body.remaining()));
				return ByteBuffer.allocate(40).putLong(file.data.length).putLong(file.created)
						.putLong(crc32(file.data)).put(fixed(IP, 16)).array();
			}
			default:
				throw new IllegalArgumentException("command " + cmd);
		}
	}

	/**
	 * M00/xx/xx/ (a sequence, so that names stay unique), then base64 of source ip, create time,
	 * size and crc32, padded so that with the extension the name has the client's fixed length, 44.
	 */
	static synchronized String newName(StoredFile file, String ext) {
		long size = file.appender ? APPENDER_MARK | file.data.length : file.data.length;
		byte[] id = ByteBuffer.allocate(20).put(new byte[] {127, 0, 0, 1}).putInt(file.created)
				.putLong(size).putInt((int) crc32(file.data)).array();
		String suffix = ext.isEmpty() ? "" : "." + ext;
		String name;
		do {
			sequence = (sequence + 1) & 0xFFFF;
			name = String.format("M00/%02X/%02X/", sequence >> 8, sequence & 0xFF)
					+ Base64.getUrlEncoder().withoutPadding().encodeToString(id)
					+ "0".repeat(7 - suffix.length()) + suffix;
		} while (FILES.containsKey(name));
		return name;
	}

	static StoredFile find(String group, String name) {
		StoredFile file = GROUP.equals(group) ? FILES.get(name) : null;
		if (file == null) {
			throw new NoSuchElementException(name);
		}
		return file;
	}

	static long crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	/** Reads a field of the given length, without the zero bytes that pad it. */
	static String text(ByteBuffer body, int length) {
		byte[] field = new byte[length];
		body.get(field);
		return new String(field, StandardCharsets.UTF_8).replace("\0", "");
	}

	static byte[] fixed(String value, int length) {
		return Arrays.copyOf(bytes(value), length);
	}

	static byte[] bytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}
}

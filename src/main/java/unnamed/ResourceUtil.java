package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceUtil {
    // Static-only utility class — no instances should ever be created.
    private ResourceUtil() {
    }

    // Reads an entire InputStream into a byte array.
    // Reads into 1024-byte chunks, collecting them into a Vector,
    // then flattens into one byte[] at the end.
    // Leaves the stream open (caller must close it).
    private static byte[] readAll(InputStream is) throws Exception {
        // A chunk is stored once offset reaches 1024. For 2500 bytes that gives two full chunks
        // and offset 452, so the result is 2500 bytes. read never gets a zero length.
        Vector chunks = new Vector();
        byte[] chunk = new byte[1024];
        int offset = 0;
        int bytesRead = 0;
        do {
            if ((offset += bytesRead) == 1024) {
                chunks.addElement(chunk);
                chunk = new byte[1024];
                offset = 0;
            }
        } while ((bytesRead = is.read(chunk, offset, 1024 - offset)) != -1);

        byte[] result = new byte[chunks.size() * 1024 + offset];
        for (int i = 0; i < chunks.size(); ++i) {
            byte[] buf = (byte[]) chunks.elementAt(i);
            System.arraycopy(buf, 0, result, i * 1024, 1024);
        }
        if (offset > 0) {
            System.arraycopy(chunk, 0, result, chunks.size() * 1024, offset);
        }
        return result;
    }

    // Reads an entire resource file into a byte array; returns null on failure.
    public static byte[] readResource(String path) {
        // Any failure gives null, including a missing resource, whose reads on the null stream
        // throw.
        byte[] result = null;
        try {
            DataInputStream is = openResource(path);
            try {
                result = readAll(is);
            } finally {
                // Closed even when reading throws.
                is.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    // Opens a JAR-embedded resource file as a DataInputStream,
    // wrapping the raw InputStream.
    private static DataInputStream openResource(String name) {
        InputStream raw = ResourceUtil.class.getResourceAsStream(name);
        return new DataInputStream(raw);
    }
}

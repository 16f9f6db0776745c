/* Stand-in of the platform: the attachment file service, files kept in memory by path. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.Runner;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the item's content under its path and answers the path. */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            files.put(item.getPath(), Runner.read(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    /** The content stored under the path; null when there is none. */
    public InputStream getInputStream(String path) {
        byte[] bytes = files.get(path);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    public void delete(String path) {
        files.remove(path);
    }
}

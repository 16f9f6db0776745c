/* Stand-in of the platform: the temp file cache, files in memory by id; a file's url carries configKey and id. */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.Runner;

public class TempFileCacheDownloadable {
    private static final String CONFIG_KEY = "redis.serversession";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the file and answers its url. */
    public String saveAsUrl(byte[] content) {
        String id = "tempfile-" + UUID.randomUUID();
        files.put(id, content);
        return "http://127.0.0.1:" + Runner.port() + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    /** The file of that id; null when there is none. */
    public Content get(String configKey, String id) {
        byte[] content = CONFIG_KEY.equals(configKey) ? files.get(id) : null;
        return content == null ? null : new Content(content);
    }

    public static class Content {
        private final byte[] content;

        Content(byte[] content) {
            this.content = content;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(content);
        }
    }
}

// Stand-in for the host platform's file service: files kept in memory, served by the gateway under /files/.
package kd.bos.fileservice;

import java.net.URI;

import stub.Store;

public class FileServiceHelper {
    /** Stores the file and gives its URL, http://localhost:{port}/files/{key}/{name}. */
    public static String upload(String name, byte[] content) {
        return Store.putFile(name, content);
    }

    /** The file behind a URL of this file service, or null for any other URL. */
    public static byte[] download(String url) {
        try {
            URI uri = URI.create(url);
            String[] parts = uri.getPath() == null ? new String[0] : uri.getPath().split("/");
            boolean local = "localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost());
            return local && parts.length > 2 && "files".equals(parts[1]) ? Store.file(parts[2]) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

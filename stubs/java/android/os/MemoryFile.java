/*
 * Compile-time stand-in for the vendor framework's MemoryFile, which adds a constructor over a
 * shared-memory file descriptor to AOSP 15's. Only javac sees it: at run time the framework's own
 * MemoryFile is loaded (Robolectric's here), so that constructor cannot run in this host.
 */
package android.os;

import java.io.FileDescriptor;
import java.io.IOException;

public class MemoryFile {
    public MemoryFile(FileDescriptor fd, String name, int length) throws IOException {
        throw new RuntimeException("Stub!");
    }

    public int readBytes(byte[] buffer, int srcOffset, int destOffset, int count) throws IOException {
        throw new RuntimeException("Stub!");
    }
}

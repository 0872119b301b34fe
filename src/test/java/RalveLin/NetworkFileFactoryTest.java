/*
 * Checks two NetworkFileFactory helpers: a datagram socket bound to the loopback address keeps the
 * requested address-reuse flag, and a newly created random-access file has the requested length.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkFileFactoryTest {
    @Test
    void bindsOnLoopbackWithTheReuseFlag() throws Exception {
        SocketFactory f = new NetworkFileFactory();
        InetAddress lo = InetAddress.getLoopbackAddress();
        // Both flag values are tried, and port 0 lets the system choose a free port, so the test
        // does not clash with sockets already in use.
        for (boolean reuse : new boolean[] {true, false}) {
            try (DatagramSocket s = f.createBoundSocket(lo, 0, reuse)) {
                assertTrue(s.isBound());
                assertEquals(lo, s.getLocalAddress());
                assertEquals(reuse, f.isReuseAddress(s));
            }
        }
    }

    @Test
    void createsFileAtLength(@TempDir Path dir) throws Exception {
        try (RandomAccessFile raf = new NetworkFileFactory().createFileWithLength(dir.resolve("f").toString(), 1000)) {
            assertEquals(1000, raf.length());
            // The file pointer is expected at the end, 1000, not at 0, so a caller writing after
            // creation would append.
            assertEquals(1000, raf.getFilePointer());
        }
    }
}

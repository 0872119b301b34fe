/*
 * Declares what a transfer needs from its environment: UDP sockets bound to a group address and
 * port, optionally reusing the address, and files created at a set length.
 */
package RalveLin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Creates the sockets and files a transfer needs. */
public interface SocketFactory {
	boolean isReuseAddress(DatagramSocket socket);

	DatagramSocket createBoundSocket(InetAddress groupAddress, int groupPort, boolean useReuse) throws IOException;

	RandomAccessFile createFileWithLength(String fileName, long length) throws IOException;
}

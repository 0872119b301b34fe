/*
 * Supplies datagram sockets bound to a group address and port, and random-access files preset to a
 * given length.
 */
package RalveLin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkFileFactory extends SocketFactoryBase implements SocketFactory {

	@Override
	public boolean isReuseAddress(DatagramSocket socket) {
		// Any failure to read the option, such as on a closed socket, is reported as false.
		try {
			return socket.getReuseAddress();
		}
		catch (Throwable e) {
			return false;
		}
	}

	// Falls back to a plainly bound socket if the address cannot be bound
	// with the requested reuse setting.
	@Override
	public DatagramSocket createBoundSocket(InetAddress groupAddress, int groupPort, boolean useReuse)
			throws IOException {
		DatagramSocket ds = null;
		try {
			// The socket is created unbound so that the reuse option is set before bind() runs.
			ds = new DatagramSocket(null);
			ds.setReuseAddress(useReuse);
			ds.bind(new InetSocketAddress(groupAddress, groupPort));
			return ds;
		}
		catch (Throwable e) {
			// The failed socket is closed before the second attempt. Exceptions from the fallback
			// constructor reach the caller.
			if (ds != null)
				ds.close();
		}
		return new DatagramSocket(groupPort, groupAddress);
	}

	@Override
	public RandomAccessFile createFileWithLength(String fileName, long length)
			throws IOException {
		RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
		// After setLength the file is extended or truncated to the given length, and the pointer
		// is left at its end.
		raf.seek(length);
		raf.setLength(length);
		return raf;
	}
}

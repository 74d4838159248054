package au.com.alrirex.util;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client class for retrieving network time.
 */
public class SntpClient {
    private long roundTripDelay;
    private long offset;
    private long responseTime;

    /** Reads an unsigned 32 bit big endian number from the given offset in the buffer. */
    private long readUnsignedInt(byte[] buffer, int offset) {
        // Java bytes are signed, so 0x80–0xFF are mapped back to 128–255. For example, byte -1
        // becomes 255.
        int i0 = buffer[offset];
        if ((i0 & 0x80) == 0x80) {
		    i0 = (i0 & 0x7F) + 128;
        }
        int i1 = buffer[offset + 1];
        if ((i1 & 0x80) == 0x80) {
		    i1 = (i1 & 0x7F) + 128;
        }
        int i2 = buffer[offset + 2];
        if ((i2 & 0x80) == 0x80) {
		    i2 = (i2 & 0x7F) + 128;
        }
        int i3 = buffer[offset + 3];
        if ((i3 & 0x80) == 0x80) {
		    i3 = (i3 & 0x7F) + 128;
        }
        return ((long) i0 << 24) + ((long) i1 << 16) + ((long) i2 << 8) + (long) i3;
    }
	
    /**
     * Reads the NTP time stamp at the given offset in the buffer and returns
     * it as a system time (milliseconds since January 1, 1970).
     */
    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);
        // 2208988800 is the number of seconds between the NTP epoch of 1900 and 1970. The fraction
        // counts 2^32 units per second, so 0x80000000 is 500 ms.
        return ((seconds - 2208988800L) * 1000) + (fraction * 1000L / 0x100000000L);
    }

    /**
     * Writes system time (milliseconds since January 1, 1970) as an NTP time stamp
     * at the given offset in the buffer.
     */
    private void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += 2208988800L;

        // write seconds in big endian format
        buffer[offset++] = (byte)(seconds >> 24);
        buffer[offset++] = (byte)(seconds >> 16);
        buffer[offset++] = (byte)(seconds >> 8);
        buffer[offset++] = (byte)(seconds >> 0);

        // Example: 250 ms gives 0x40000000.
        long fraction = milliseconds * 0x100000000L / 1000L;
        // write fraction in big endian format
        buffer[offset++] = (byte)(fraction >> 24);
        buffer[offset++] = (byte)(fraction >> 16);
        buffer[offset++] = (byte)(fraction >> 8);
        // low order bits should be random data
        buffer[offset++] = (byte)(Math.random() * 255.0);
    }

    /**
     * Sends an SNTP request to the given host and processes the response.
     *
     * @param host host name of the server.
     * @param timeout network timeout in milliseconds.
     * @return true if the transaction was successful.
     */
    public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
        try {
			socket = new DatagramSocket();
			// The timeout bounds the receive. A lost reply throws, and the method returns false.
			socket.setSoTimeout(timeout);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[48];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

			// Leap indicator 0, version 3, mode 3 (client).
			buffer[0] = 0x1B; // 00 011 011

			// get current time and write it to the request packet
			final long requestTime = System.currentTimeMillis();
			// elapsedRealtime is monotonic, so wall-clock changes during the exchange do not
			// distort the measured interval.
			final long requestTicks = SystemClock.elapsedRealtime();
			writeTimestamp(buffer, 40  /* transmitTimestamp */, requestTime);

			// send the request
			socket.send(request);

			// read the response
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			final long responseTicks = SystemClock.elapsedRealtime();
			// Derived from elapsed ticks rather than a second clock read, so it stays consistent
			// with requestTime.
			final long responseTime = requestTime + (responseTicks - requestTicks);

			// extract the results
			final long originateTime = readTimestamp(buffer, 24 /* originateTimestamp */);
			final long receiveTime = readTimestamp(buffer, 32  /* receiveTimestamp */);
			final long transmitTime = readTimestamp(buffer, 40  /* transmitTimestamp */);
			// Subtracting the server's hold time between receive and transmit leaves only network
			// time.
			final long roundTripTime = responseTicks - requestTicks - (transmitTime - receiveTime);
			// receiveTime = originateTime + transit + skew
			// responseTime = transmitTime + transit - skew
			// clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime))/2
			//             = ((originateTime + transit + skew - originateTime) +
			//                (transmitTime - (transmitTime + transit - skew)))/2
			//             = ((transit + skew) + (transmitTime - transmitTime - transit + skew))/2
			//             = (transit + skew - transit + skew)/2
			//             = (2 * skew)/2 = skew
			final long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime))/2;

			this.roundTripDelay = roundTripTime;
			// This stores the network time at the response, not the clock skew.
			this.offset = responseTime + clockOffset;
			// Adding elapsedRealtime() minus this value to getOffset() gives the current network
			// time.
			this.responseTime = responseTicks;
			
        } catch (Exception e) {
			AppLog.logDebug("SntpClient", "request time failed: " + e);
			// A failed request leaves the results of the previous success in place.
			return false;
        } finally {
			if (socket != null) {
				socket.close();
			}
        }
        return true;
    }

	/*
	 * Returns the network time in milliseconds computed from the most recent successful SNTP request.
	 */
    public long getOffset() {
		return offset;
	}

	/*
	 * Returns device clock SystemClock.elapsedRealtime() corresponding to the most-recent
	 * SNTP response
	 */
    public long getResponseTime() {
		return responseTime;
	}
}

/*
 * Stand-in for the time server that the device clock check asks (SNTP over UDP), run on this
 * machine. It answers each request with this machine's clock, shifted by `offsetMillis`, so a run
 * can show the app a device clock that is off. The app reaches it through the system property
 * tapgroom.ntp.host (e.g. 127.0.0.1), read in SystemTimeUtil; the client always asks port 123.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SntpStandIn implements AutoCloseable {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private final DatagramSocket socket;
    public volatile long offsetMillis;

    public SntpStandIn() throws IOException {
        this(123);
    }

    public SntpStandIn(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "sntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long now = System.currentTimeMillis() + offsetMillis;
                byte[] answer = new byte[48];
                answer[0] = 0x1C; // no leap warning, version 3, mode 4 (server)
                answer[1] = 1;    // stratum 1
                System.arraycopy(buffer, 40, answer, 24, 8); // originate = the client's transmit time
                writeTimestamp(answer, 32, now);              // receive
                writeTimestamp(answer, 40, now);              // transmit
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + 3 - i] = (byte) (seconds >> (8 * i));
            buffer[offset + 7 - i] = (byte) (fraction >> (8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}

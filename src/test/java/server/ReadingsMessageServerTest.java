/*
 * Tests the simulator end to end and one control server on its own. The first test starts main on
 * a spare port with eight meters and reads the readings stream. It answers one CONTROL message on
 * that meter's control port with the energy total seen so far. It then checks that closing the
 * client stops the meter pool threads. The second test holds a control port itself to see the bind
 * failure reported, then frees the port and binds again.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import message.generator.MessageGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ReadingsMessageServerTest {

    private static final int METERS = 8;

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    @Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void clientReadsMetersAndHasItsSumChecked() throws Exception {
        int port;
        // Port 0 makes the system pick a free port, and closing the socket at once leaves it for
        // main to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread program = new Thread(
                () -> ReadingsMessageServer.main(new String[] {String.valueOf(port), String.valueOf(METERS)}));
        // main waits on the server's close future and never returns, so a daemon thread keeps it
        // from holding the JVM open.
        program.setDaemon(true);
        program.start();

        try (Socket socket = connect(port)) {
            BufferedReader readings = reader(socket);
            Map<String, Long> energySums = new HashMap<>();
            boolean sumChecked = false;
            // Reading goes on after the sum check until all eight meters have sent readings, and
            // goes on after that until a sum has been checked.
            while (!sumChecked || energySums.size() < METERS) {
                String line = readings.readLine();
                JsonNode message = mapper.readTree(line);
                JsonNode payload = message.get("payload");
                String meterId = payload.get("meterId").asText();
                if ("READINGS".equals(message.get("type").asText())) {
                    energySums.merge(meterId, payload.get("data").get("energy").asLong(), Long::sum);
                } else if (!sumChecked) {
                    assertEquals("CONTROL", message.get("type").asText());
                    int controlPort = payload.get("port").asInt();
                    assertEquals(9000 + Integer.parseInt(meterId), controlPort);

                    // The running total of this meter's energy is sent as the sum, e.g. readings
                    // of 100 and 250 send 350, and the reply must echo it as both received and
                    // expected.
                    long sum = energySums.get(meterId);
                    JsonNode answer = mapper.readTree(send(controlPort, "{\"type\":\"SUM_CONTROL\","
                            + "\"payload\":{\"meterId\":\"" + meterId + "\",\"sum\":" + sum + "}}").readLine());
                    assertEquals(sum, answer.get("received").asLong());
                    assertEquals(sum, answer.get("expected").asLong());

                    // A line of another type closes the connection.
                    assertEquals(-1, send(controlPort, line).read());
                    sumChecked = true;
                }
            }
        }
        // Closing the connection ends its meter tasks and their pool threads.
        long deadline = System.currentTimeMillis() + 10_000;
        while (meterThreadsAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(meterThreadsAlive());
    }

    @Test
    void controlServerReportsATakenPortAndBindsItOnceFree() throws Exception {
        ControlMessageServer controlMessageServer = new ControlMessageServer(new MessageGenerator(1), mapper);
        int meterId = 100;
        ServerSocket taken = new ServerSocket();
        while (true) {
            try {
                // Tries 9100, 9101 and so on until one port binds here, which gives a meter id
                // whose control port this test holds.
                taken.bind(new InetSocketAddress("localhost", 9000 + meterId));
                break;
            } catch (IOException e) {
                meterId++;
            }
        }
        String takenMeter = String.valueOf(meterId);
        // While the test holds the port, the control server's bind fails with a BindException.
        assertThrows(BindException.class, () -> controlMessageServer.initControllServer(takenMeter));

        taken.close();
        // Once the port is freed, the same meter's server binds and accepts a connection.
        controlMessageServer.initControllServer(takenMeter);
        new Socket("localhost", 9000 + meterId).close();
    }

    private static boolean meterThreadsAlive() {
        // Names starting with "pool-" are those given by the default thread factory of Executors,
        // used here to spot the meter task threads.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("pool-"));
    }

    private static Socket connect(int port) throws InterruptedException {
        // Retries every 100 ms until main has bound the port; the test timeout bounds the wait.
        while (true) {
            try {
                return new Socket("localhost", port);
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    private static BufferedReader send(int port, String line) throws IOException {
        Socket socket = new Socket("localhost", port);
        // Auto-flush on println sends the line with its terminator at once, and the socket stays
        // open so the reply can be read.
        new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(line);
        return reader(socket);
    }

    private static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }
}

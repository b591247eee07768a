/*
 * Stand-in for the licence registration server (Tools.registerApp POSTs license_key, machine_id
 * and platform to it). The real server can't be reached from here, and no key is made for it: this
 * one refuses every key with an error_message, so the app stays unregistered. It listens on this
 * machine; point the app at it with the system property unitube.registerUrl = url().
 */
package licence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LicenceServer extends Thread {

    public static final String REFUSAL = "{\"error_message\":\"This licence key is not valid.\"}";

    private final ServerSocket serverSocket;

    public LicenceServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/api/license/register";
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                int length = 0;
                for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                reader.skip(length);
                byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 403 Forbidden\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // a broken connection only ends that request
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }
}

/*
 * Tests HTTP against the game server and against one-shot local sockets that send a hand-written
 * raw response. serve accepts a single connection, reads the request headers up to the blank line,
 * writes the response, closes, and returns the URL to call.
 */
package common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.renreren.aio.AppTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HTTPTest extends AppTest {

    @Test
    public void checkUpdateGivesServerAndVersion() {
        assertEquals("https://localhost:18443/apk/\n3.6\n",
                new HTTP().checkUPDATE(RuntimeEnvironment.getApplication(), "POST", null));
    }

    @Test
    public void replyThatIsNotJsonIsAnError() throws Exception {
        // A reply that is not JSON comes back from ASKcenter as an object whose code is -991.
        assertEquals(-991, replying("<html>Bad Gateway</html>\n")
                .ASKcenter(RuntimeEnvironment.getApplication(), "POST", null).getInt("code"));
    }

    @Test
    public void bodyCutOffIsAnError() throws Exception {
        // The chunk header announces 16 bytes but only 4 follow before the socket closes, so the
        // read fails and the result is the string ERROR.
        assertEquals("ERROR", new HTTP().makeHttpRequest(RuntimeEnvironment.getApplication(),
                serve("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n{\"co"), "POST", null));
    }

    @Test
    public void cookieSetAgainReplacesItsValue() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String sid : new String[] {"1", "2"}) {
            // Two responses set sid to 1 and then to 2; the stored cookie string keeps only the
            // later value.
            new HTTP().makeHttpRequest(app, serve("HTTP/1.1 200 OK\r\nSet-Cookie: sid=" + sid
                    + "\r\nContent-Length: 3\r\n\r\nok\n"), "POST", null);
        }
        assertEquals("sid=2;", PreferenceManager.getDefaultSharedPreferences(app).getString("cookies", ""));
    }

    /** Answers one request on a free local port with the given response, then closes. */
    private static URL serve(String response) throws IOException {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Reading up to the blank line consumes the headers, so the client has finished
                // sending before the reply goes out.
                while (!request.readLine().isEmpty()) {
                }
                client.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).start();
        return new URL("http://localhost:" + server.getLocalPort() + "/");
    }
}

package common;

import static org.junit.Assert.assertEquals;

import com.renreren.aio.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HTTPTest extends AppTest {

    @Test
    public void checkUpdateGivesServerAndVersion() {
        assertEquals("https://localhost:18443/apk/\n3.6\n",
                new HTTP().checkUPDATE(RuntimeEnvironment.getApplication(), "POST", null));
    }
}

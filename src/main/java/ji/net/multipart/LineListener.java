package ji.net.multipart;

import java.io.IOException;

/**
 * Receives the lines of feedback a request reports, such as "Completion:OK:...".
 */
public interface LineListener {
    void onLine(String line) throws IOException;

    void onFinish();
}

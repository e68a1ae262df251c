package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The text and address helpers the applet's start reads its parameters and resources with. */
class AppUtilTest {

    @Test
    void loadedTextDropsCommentsButKeepsAddresses() throws Exception {
        // "V!RF" hands the text itself to loadText instead of a file name.
        String[] lines = AppUtil.loadText("V!RF# a comment line\nhttp://host/docs/a.tif\n// a note\nplain\n",
                                          null, "UTF-8", "-t1", false, false);
        assertEquals("http://host/docs/a.tif", lines[0]);
        assertEquals("", lines[1]);
        assertEquals("plain", lines[2]);
    }

    @Test
    void uncFileAddressKeepsItsBackslashes() {
        Object resolved = AppUtil.openResource(null, "file://\\\\server\\share\\a.tif", "-t2");
        assertEquals("file://\\\\server\\share\\a.tif", resolved.toString());
    }
}

/*
 * Protects a two-page PDF with an owner password and a user password using PDFBox, then opens it
 * in a DocumentPanel. The password dialog is answered through ConversationDialogs: first an empty
 * submission, then a wrong password, then the user password. Because the dialog and the page load
 * run apart from the test thread, the test polls the showing state and the loaded state.
 */
package ji.conversation.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.DocumentPanel;

/** The PDF password prompt as the viewer runs it: opening a protected PDF asks through the conversation dialog. */
class PdfPasswordPromptTest {
    @Test
    void wrongPasswordIsAskedAgainAndTheRightOneOpensThePdf(@TempDir File dir) throws Exception {
        File pdf = new File(dir, "locked.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
            doc.save(pdf);
        }
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "passwordPromptTest", false, false);
        panel.openPage(pdf.getPath(), 1);

        Dialog first = ConversationDialogs.waitFor("OK");
        ConversationDialogs.press(first, "OK");
        // OK with the field empty must leave the same dialog showing.
        assertTrue(first.isShowing(), "an empty required field is refused");
        ConversationDialogs.type(first, "wrong");
        ConversationDialogs.press(first, "OK");
        // The test waits up to 10 seconds (200 x 50 ms) for the first dialog to close, so the next
        // waitFor cannot return the old dialog.
        for (int i = 0; i < 200 && first.isShowing(); i++) {
            Thread.sleep(50);
        }
        Dialog retry = ConversationDialogs.waitFor("OK");
        assertNotSame(first, retry, "a wrong password is asked for again");
        ConversationDialogs.type(retry, "secret");
        ConversationDialogs.press(retry, "OK");

        // The load gets up to 20 seconds (400 x 50 ms) before the result is checked.
        for (int i = 0; i < 400 && !panel.isPageLoaded(); i++) {
            Thread.sleep(50);
        }
        assertTrue(panel.isLoadSuccessful(), "the right password opens the PDF");
        assertEquals(2, panel.getPageCount());
    }
}

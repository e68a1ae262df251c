package ji.conversation.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;

import org.junit.jupiter.api.Test;

/** The password prompt as its caller runs it: a local conversation dialog returning the typed answer. */
class LocalConversationTest {
    @Test
    void passwordPromptRefusesEmptyFieldAndReturnsTypedPassword() throws Exception {
        ConversationController conversation = new ConversationController("localConversationTest");
        Thread caller = new Thread(() -> {
            try {
                conversation.awaitResults("pdfOpenSecurity");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        caller.start();

        Dialog dialog = ConversationDialogs.waitFor("OK");
        ConversationDialogs.press(dialog, "OK");
        assertTrue(caller.isAlive(), "an empty required field must be refused");
        assertFalse(conversation.isCompleted());

        dialog = ConversationDialogs.waitFor("OK");
        ConversationDialogs.type(dialog, "secret");
        ConversationDialogs.press(dialog, "OK");
        caller.join(10000);

        assertFalse(caller.isAlive());
        assertTrue(conversation.isCompleted());
        assertEquals("secret", conversation.getResult("pdfOpenPassword"));
        conversation.close();
    }
}

/*
 * Loads a small three-question definition and checks how a jiConversationResponse judges the page.
 * Setup parses the definition, adds default constraints, takes page 0 and binds a fresh response.
 * The answer helper replaces one question's value, and update must run before any validity query.
 * The cases cover a required field with its message code, a minimum length under a constraint type
 * written in another case, a question with no constraint, a hidden question, and a rule that
 * follows a notequal check.
 */
package ji.conversation.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ji.conversation.Answer;
import ji.conversation.Page;
import ji.conversation.model.Conversation;
import ji.conversation.model.jiConversationResponse;
import ji.conversation.model.jiQuestionResponse;

/** The constraints of a conversation page, checked as the controls check a submitted page. */
class ConstraintValidationTest {
    /**
     * "name" is required, "code" needs at least three characters, and "note" names no constraint.
     * The "accept" and "Accept" types differ only in case.
     */
    private static final String DEFINITION =
        "<conversation id=\"checks\">"
        + "<questionGroup><question id=\"name\">Name</question><question id=\"code\">Code</question>"
        + "<question id=\"note\">Note</question></questionGroup>"
        + "<responseConstraints questionId=\"name\"><constraint type=\"accept\">"
        + "<validation type=\"required\"><messageCode>1702</messageCode></validation></constraint></responseConstraints>"
        + "<responseConstraints questionId=\"code\"><constraint type=\"Accept\">"
        + "<validation type=\"minLength\" value=\"3\"><messageCode>1711</messageCode></validation></constraint></responseConstraints>"
        + "<responseConstraints questionId=\"note\"/>"
        + "</conversation>";

    private Conversation conversation;
    private Page page;
    private jiConversationResponse response;

    @BeforeEach
    void load() throws Exception {
        conversation = (Conversation) new Conversation("checks")
            .load(new ByteArrayInputStream(DEFINITION.getBytes(StandardCharsets.UTF_8)), null);
        // isClean confirms the definition parsed without complaint before the tests rely on it.
        assertTrue(conversation.isClean());
        // Defaults are added before page 0 is taken, so questions without constraints, such as
        // note, get one.
        conversation.addDefaultConstraints();
        page = conversation.getPage(0);
        response = new jiConversationResponse("1");
        response.setConversation(conversation);
    }

    private void answer(String id, String value) {
        Answer answer = response.getAnswer(id);
        // reset runs before the new value is given, so a later call for the same id replaces the
        // earlier answer. The first test relies on this when it corrects the name.
        answer.reset();
        answer.getChild(value);
    }

    @Test
    void requiredAnswerRefusesBlankAndCarriesItsMessage() {
        answer("name", "");
        answer("code", "abcd");
        answer("note", "");
        // update runs the checks for the page, and the validity queries that follow read its
        // outcome, which is why every change of answer is followed by update.
        response.update(page, "checks");
        assertFalse(response.isValid(page));
        jiQuestionResponse name = (jiQuestionResponse) response.getAnswer("name");
        assertFalse(name.isValid());
        // 1702 is the messageCode attached to the required rule in DEFINITION.
        assertEquals(1702, name.getResponses().getMessageConstant());

        answer("name", "Ada");
        response.update(page, "checks");
        // A second update on the same response must drop the refusal left by the first.
        assertTrue(response.isValid(page), "a corrected answer must clear the earlier refusal");
    }

    @Test
    void ruleTypesMatchInAnyCaseAndShortTextIsRefused() {
        answer("name", "Ada");
        // "ab" is one character short of the minLength of 3.
        answer("code", "ab");
        answer("note", "");
        response.update(page, "checks");
        assertFalse(response.getAnswer("code").isValid());
        assertTrue(response.getAnswer("note").isValid(), "a question without constraint accepts anything");
    }

    @Test
    void hiddenQuestionDoesNotBlockThePage() {
        answer("name", "");
        answer("code", "abc");
        // Hiding happens before update. Otherwise the blank name would make the page invalid, as
        // in the first test.
        response.setVisible("name", false);
        response.update(page, "checks");
        assertTrue(response.isValid(page));
    }
    @Test
    void aRuleAfterAPassedNotEqualStillApplies() throws Exception {
        // The empty note node is replaced by a notequal rule followed by minLength 3. "no" differs
        // from "none", so notequal passes and only minLength can refuse it. Setup is repeated here
        // because the @BeforeEach load used the original definition.
        conversation = (Conversation) new Conversation("checks").load(new ByteArrayInputStream(DEFINITION.replace(
            "<responseConstraints questionId=\"note\"/>",
            "<responseConstraints questionId=\"note\"><constraint type=\"accept\">"
            + "<validation type=\"notequal\" value=\"1\"><value>none</value><messageCode>1702</messageCode></validation>"
            + "<validation type=\"minLength\" value=\"3\"><messageCode>1711</messageCode></validation>"
            + "</constraint></responseConstraints>").getBytes(StandardCharsets.UTF_8)), null);
        conversation.addDefaultConstraints();
        page = conversation.getPage(0);
        response = new jiConversationResponse("1");
        response.setConversation(conversation);
        answer("name", "Ada");
        answer("code", "abc");
        answer("note", "no");
        response.update(page, "checks");
        assertFalse(response.getAnswer("note").isValid(), "a short note must be refused");
    }
}

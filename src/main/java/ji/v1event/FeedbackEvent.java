/*
 * Reports progress or status from a source as a code, a progress number and a message, and
 * FeedbackListener receivers get it through feedbackReceived. toString renders the event as
 * label:progress:message.
 */
package ji.v1event;

import java.util.EventObject;

public class FeedbackEvent extends EventObject {

    public FeedbackEvent(Object source, int code, int progress, String mesg) {
        super(source);
        this.progress = 0;
        this.code = code;
        message = mesg;
        this.progress = progress;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Codes 0, 1, 2, 3, 5, 10, 11, 12 and 20 get a label; any other code leaves the label empty.
     * For example, code 7 with progress 40 and message "x" gives ":40:x".
     */
    public String toString() {
        StringBuffer r = new StringBuffer(20);
        switch (code) {
        case 0:
            r.append("OK");
            break;

        case 1:
            r.append("Failure");
            break;

        case 3:
            r.append("Status");
            break;

        default:
            break;

        case 10:
            r.append("Download Started");
            break;

        case 11:
            r.append("Downloading");
            break;

        case 12:
            r.append("Download Completed");
            break;

        case 20:
            r.append("Input Required");
            break;

        case 5:
            r.append("User Cancelled");
            break;

        case 2:
            r.append("result");
            break;
        }
        r.append(":");
        r.append(String.valueOf(progress));
        r.append(":");
        // A null message is appended as the text null.
        r.append(message);
        return r.toString();
    }

    private String message;
    private int code;
    private int progress;
}

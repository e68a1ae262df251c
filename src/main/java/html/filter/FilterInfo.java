package html.filter;

import ji.conversation.ConversationHandler2;
import ji.logging.jiLogger;

/** What a filter hands to the decoder of an external plug-in when it creates it. */
public interface FilterInfo {

    jiLogger getLogger();

    ConversationHandler2 getConversation();

    /** The plug-in's decoder options. */
    String getName();

    /** The directory for the decoder's cache files. */
    String getDirectory();

    /** Decodes embedded pictures through the viewer. */
    ImageConverter getFilter();
}

/*
 * Loads conversation definitions, their per-client-type layouts and dialog style sets, and keeps
 * them in memory. loadConversation parses a definition, adds default constraints, and lets
 * loadLayouts store one copy per client type under the key id + clientType. It then stores the
 * parsed original under id + "*ANY*" and returns the copy for the requested client type. Every
 * definition, layout and style file is opened through openDefinitionStream. The two public loading
 * methods are synchronized because they share the unsynchronized HashMap caches.
 */
package ji.conversation.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ji.conversation.Conversation;
import ji.conversation.ConversationDefinition;
import ji.conversation.ConversationDefinition2;
import ji.conversation.StyleConstraints;
import ji.parser.xml.NodeFilter;
import ji.persistence.DocumentIO;
import ji.res.jiRepository;
import app.util.AppUtil;
import app.util.LocalizedException;
import app.util.UrlQueries;

import valritor.logging.jiLogManager;

public class ConversationLoader extends LoaderBase implements ConversationDefinition {
    /**
     * The client-type suffix for the cache entry holding the conversation as parsed, before any
     * layout copy; isDefined looks conversations up with it.
     */
    private static String anyClientType = "*ANY*";

    private HashMap conversationCache = new HashMap();
    private HashMap styleCache = new HashMap();
    private String definitionRepository;
    private boolean directoryMode = false;
    private String definitionDirectory;
    private String logContext;
    private NodeFilter xmlParser;

    /**
     * In trace mode the field definitionDirectory stays null, because the File declared inside
     * only shadows it, and directoryMode is set when the repository is an existing absolute
     * directory. Otherwise the repository string becomes definitionDirectory, the base that
     * openDefinitionStream adds query parameters to.
     */
    public ConversationLoader(String definitionRepository, String loadContext) {
        super();
        this.definitionRepository = definitionRepository;
        this.logContext = loadContext;
        definitionDirectory = null;
        xmlParser = null;
        if (AppUtil.isTrace() && definitionRepository != null) {
            File definitionDirectory = new File(definitionRepository);
            if (definitionDirectory.exists() && definitionDirectory.isDirectory() && definitionDirectory.isAbsolute()) {
                directoryMode = true;
            }

        } else {
            if (definitionRepository != null) {
                this.definitionDirectory = definitionRepository;
            }
        }
    }

    /**
     * loadConversation throws instead of returning null, so any failure is logged here and
     * reported as false.
     */
    public boolean isDefined(String id) {
        try {
            return (loadConversation(id, anyClientType) != null);
        } catch (Exception x) {
            jiLogManager.handleException(this.logContext, x);
        }
        return false;
    }

    public synchronized Conversation loadConversation(String id,
                                                   final String clientType)
        throws Exception
    {
        ji.conversation.model.Conversation c = null;
        boolean load = true;
        String key = null;
        if (clientType == null) {
            throw LocalizedException.createWithArgs
                (1703, id,
                 "No client type specified.");
        }
        if (id == null) {
            throw LocalizedException.createWithArgs
                (1703, id,
                 "No conversation id specified");
        }
        // Keys are plain concatenations: id "orders" with client type "web" gives "ordersweb", the
        // same scheme loadLayouts uses for its copies.
        key = new StringBuffer().append(id).append(clientType).toString();
        if (conversationCache.containsKey(key)) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_CACHE)) {
                jiLogManager.logText(this.logContext, new StringBuffer()
                              .append("Using cached conversation: ")
                              .append(id)
                              .toString());
            }
            c = (ji.conversation.model.Conversation)conversationCache.get(key);
            // isStale always returns false, so a cached entry is returned as it is and never
            // reparsed.
            load = isStale(c);
        }
        if (load) {
            c = new ji.conversation.model.Conversation(id);
            InputStream stream = openDefinitionStream(1,
                                                      c.getExternalId(), clientType, this.logContext);
            if (stream != null) {
                try {
                    // load returns the conversation to keep, replacing the placeholder, and a null
                    // result is reported below as an invalid id. The stream is closed even when
                    // parsing throws.
                    c = (ji.conversation.model.Conversation)c.load(stream, this.xmlParser);
                } finally {
                    stream.close();
                }
            }
        }

        if (load) {
            if (c == null) {
                throw LocalizedException.createWithArgs
                    (1703, id,
                     new StringBuffer().append("Invalid conversation id: ").append(id).toString());
            }
            if (!c.isClean()) {
                throw LocalizedException.createWithArgs
                    (1703, id,
                     new StringBuffer().append("Failed to load conversation:  ").append(id).toString());
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE_CACHE)) {
                jiLogManager.logText(this.logContext, new StringBuffer()
                              .append("Cacheing conversation: ")
                              .append(id)
                              .toString());
            }
            // This runs before loadLayouts, which builds the client-type copies from this
            // conversation.
            c.addDefaultConstraints();
            // Null comes back when no dialog file was found, when the file held no
            // conversationLayout element, or when the conversation's own layout has no client
            // type.
            if (loadLayouts(c, logContext) == null) {
                throw LocalizedException.createWithArgs
                    (1703, id,
                     new StringBuffer().append("Failed to load conversation client definitions: ").append(id).toString());
            }
            conversationCache.put(new StringBuffer().append(c.getId()).append(anyClientType).toString(), c);
            // retrieve the version cached for the requested client type
            if (!anyClientType.equals(clientType)) {
                // The copy exists only if the dialog file had a layout for this type. For example,
                // with layouts for "web" and "ivr" and a request for "sms", loadLayouts stores the
                // web and ivr copies and returns "ivr", this lookup gives null, and the check
                // below throws. Nothing is cached under the "sms" key, so every such request
                // reparses the definition before failing.
                c = (ji.conversation.model.Conversation)conversationCache.get(key);
            }
        }
        if (c == null) {
            throw LocalizedException.createWithArgs
                (1703, id,
                 "Conversation " + id + " not defined for client type " + clientType);
        }
        return c;

    }

    /**
     * Null when the dialog's styles could not be loaded or contain no style of that name.
     */
    public StyleConstraints getStyle(String name, String dialogName) {
        StyleConstraints c = null;
        ConversationDefinition2 styles = getStyles(dialogName);
        if (styles != null) {
            c = styles.getStyleConstraints(name);
        }
        return c;
    }

    /**
     * Styles are cached per dialog name only after a successful parse. When no file is found, an
     * empty, uncached styles node is returned, so the next call searches again. When parsing
     * fails, null is returned and nothing is cached.
     */
    public synchronized ConversationDefinition2 getStyles(String dialogName) {
        if (this.styleCache == null) {
            this.styleCache = new HashMap();
        }
        jiStylesNode styles = (jiStylesNode)this.styleCache.get(dialogName);
        if (styles == null) {
            InputStream stream = openDefinitionStream(3,
                                                      dialogName, null, this.logContext);
            styles = new jiStylesNode();
            if (stream != null) {
                try {
                    DocumentIO.loadInto(styles, stream, null);
                    this.styleCache.put(dialogName, styles);

                } catch (Exception x) {
                    jiLogManager.logText(this.logContext, new StringBuffer()
                              .append("ERROR loading styles for dialog layout: ")
                              .append(dialogName)
                              .toString());
                    jiLogManager.handleException(this.logContext, x);
                    styles = null;
                } finally {
                    if (stream != null) try {
                        stream.close();
                    } catch (IOException iex) {
                        jiLogManager.handleException(this.logContext, iex);
                    }
                }
            }
        }
        return styles;

    }

    /**
     * Looks in ji/conversation/definition and the classpath root first,
     * then in the definition repository and finally on disk.
     */
    private InputStream openDefinitionStream(final int resourceType,
                                             String resourceName, final String clientType, String context) {
        InputStream stream = null;
        String lcName, qualifiedName, queryString;

        qualifiedName = resourceName;
        lcName = resourceName.toLowerCase(Locale.ENGLISH);
        // Normalizes both names: "orders" gives qualifiedName "orders.xml", and "orders.xml" gives
        // resourceName "orders" while qualifiedName keeps the suffix. The suffix test ignores
        // case, so "Orders.XML" keeps that spelling.
        if (lcName.endsWith(".xml")) {
            resourceName = resourceName.substring(0, resourceName.length() - 4);

        } else {
            qualifiedName = new StringBuffer().append(resourceName).append(".xml").toString();
        }

        // look in ji/conversation/definition folder
        stream = this.getClass().getClassLoader().getResourceAsStream("ji/conversation/definition/" + qualifiedName);
        if (stream == null) {
            stream = this.getClass().getClassLoader().getResourceAsStream(qualifiedName);

            if (stream == null) {
                // getSystemResourceAsStream is static, so these two lookups go through the system
                // class loader rather than the loader of this class.
                stream = this.getClass().getClassLoader().getSystemResourceAsStream
                    ("ji/conversation/definition/" + qualifiedName);

                if (stream == null) {
                    stream = this.getClass().getClassLoader().getSystemResourceAsStream(qualifiedName);
                }
            }
        }
        if (stream == null) {
            if (AppUtil.isTrace()) {
                stream = jiRepository.open(18, this.definitionRepository,
                                         qualifiedName, null, context, true);

            } else {
                queryString = null;
                if (this.definitionDirectory != null) {
                    // pass the resource name as a query argument
                    switch(resourceType) {
                        case 1:
                            queryString = UrlQueries.addQueryParam(this.definitionDirectory,
                                                                           "conversationId", resourceName);
                            queryString = UrlQueries.addQueryParam(queryString, "clientType", clientType);
                            break;

                        case 3:
                            queryString = UrlQueries.addQueryParam(this.definitionDirectory,
                                                                           "styleSpec", resourceName);
                            break;

                        case 2:
                            queryString = UrlQueries.addQueryParam(this.definitionDirectory,
                                                                           "dialogType", resourceName);
                            break;
                    }
                }
                stream = jiRepository.open(18, this.definitionRepository,
                                         qualifiedName, queryString, context, false);
            }
            if (stream == null && AppUtil.isTrace()) {
                // The last resort in trace mode is a readable file named qualifiedName inside the
                // repository directory; a failure to open it is logged and null is returned.
                File configFile = new File(this.definitionRepository, qualifiedName);
                if (configFile.exists() && configFile.canRead()) {
                    try {
                        stream = new FileInputStream(configFile);
                    } catch (FileNotFoundException x) {
                        jiLogManager.handleException(context, x);
                    }
                }
            }
        }
        return stream;
    }

    /**
     * A conversation that already carries a layout is cached under that layout's client type, and
     * that type is returned without reading a dialog file. Otherwise each conversationLayout in
     * the dialog file yields a conversation copy bound to it and cached under id + client type.
     * The result is the last client type stored, or null if no dialog file was found or it had no
     * layouts; parse failures are rethrown naming the dialog file.
     */
    private String loadLayouts(ji.conversation.model.Conversation conversation, String logContext)
        throws Exception
    {
        ji.conversation.model.Conversation c = null;
        jiConversationLayouts definitions = null;
        jiConversationLayout layout;
        InputStream stream;
        String clientType = null;
        String dialogType = null;
        String label;
        layout = (jiConversationLayout)conversation.getType();
        if (layout != null) {
            label = layout.getClientType();
            c = conversation;
            conversationCache.put(new StringBuffer().append(c.getId()).append(label).toString(), c);
            return label;
        }
        dialogType = conversation.getDialogFile();
        stream = this.openDefinitionStream(2, dialogType, clientType, logContext);
        if (stream != null) {
            try {
                definitions = new jiConversationLayouts();
                DocumentIO.loadInto(definitions, stream, null);
                // cache a copy of the conversation for each client type layout
                List nodes = definitions.getChildren("conversationLayout");
                int cnt = nodes.size();
                for (int ii = 0; ii < cnt; ii++) {
                    layout = (jiConversationLayout)nodes.get(ii);
                    label = layout.getClientType();
                    c = new ji.conversation.model.Conversation(conversation, layout);
                    conversationCache.put(new StringBuffer().append(c.getId()).append(label).toString(), c);
                    clientType = label;
                }
            } catch (Exception x) {
                throw new Exception("Error loading " + dialogType, x);

            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }
        return clientType;
    }

    private boolean isStale(ji.conversation.model.Conversation conversation) {
        return false;
    }

}

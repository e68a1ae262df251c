/*
 * Determines, by sending multipart requests to a control servlet, which server-side redaction
 * features and user permissions apply to the current document, and answers conversation questions
 * for redaction. The constructor probes the server through run(), which builds the servlet URL,
 * sets the retry budget and loads the list of server functions. Response headers decide whether
 * the server version is supported and whether it acts as a control servlet or a platform instance.
 * Capability checks combine that function list with permissions fetched once on demand and with
 * document properties fetched by loadDocProps, and cache each per-document result in a tri-state
 * int. buildPayload fills redaction options locally from those checks and asks the server for any
 * remaining answers; every request follows newResponse, createRequest, checkServiceResponse, then
 * close in a finally block.
 */
package app.document;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.awt.NamedThread;
import ji.conversation.PayloadBuilder;
import app.io.DataSource;
import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import ji.net.multipart.CompletionListener;
import ji.net.multipart.HeaderSet;
import ji.net.multipart.MultipartRequest;
import ji.net.multipart.MultipartResponse;
import ji.net.multipart.Part;
import ji.parser.xml.tag.jiMessageNode;
import ji.parser.xml.tag.jiValidationValueNode;
import ji.res.MessageResources;
import ji.res.ResourceUtil;
import app.util.AppUtil;
import app.util.LabelledData;
import app.util.LabelledDataMap;
import app.util.MultiValueMap;
import app.util.NameValuePair;
import app.util.UrlQueries;

import valritor.logging.jiLogManager;

public class ServerEnvironment
   implements PayloadBuilder, Runnable
{
   /**
    * Number of getserverfuncs attempts still allowed; loadServerFunctions decrements it after each
    * attempt, successful or not, and sends nothing once it reaches zero. It stays 0 when the
    * constructor finds no usable URL, so no request is ever sent then.
    */
   private int                               retriesLeft;
   /**
    * True while the function list still needs loading; run sets it, and only a response with a
    * supported server version clears it.
    */
   private boolean                           infoStale;
   private final String                      logSource;
   private DocumentPanel                     viewerParams;
   private LabelledDataMap                   docProperties;
   /**
    * Working directory under the data source directory, handed to every request and response
    * listener; it is set in run and is null until then.
    */
   private File                              serverEnvDir;
   /**
    * Permissions and roles start null and are filled together on the first hasPermission call,
    * which fetches them at most once per instance.
    */
   private HashSet                           userPermissions;
   private HashSet                           userRoles;
   private jiLogger                          logger;
   private URL                               serverUrl;
   /**
    * Set from the X-Server-Version header on each readServerHeaders call, so a later response can
    * turn it off again.
    */
   private boolean                           versionValid;
   /**
    * Function names reported by getserverfuncs; entries are only ever added here, never removed.
    */
   private HashSet                           serverFunctions;
   /**
    * Each of these caches is reset to -1 by loadDocProps, so the next check for a new document is
    * worked out again instead of reusing the old answer.
    */
   private int                               redactableTypeCache; // -1 = unknown, 0 = false,
                                                                  // 1 = true
   private int                               redactToFileCache;   // -1 = unknown, 0 = false,
                                                                  // 1 = true
   private int                               redactToRepoCache;   // -1 = unknown, 0 = false,
                                                                  // 1 = true
   private int                               batchRedactCache;
   /**
    * Both flags come only from response headers; isAvailable needs at least one of them true
    * together with a supported version.
    */
   private boolean                           controlServlet;
   private boolean                           viewOnePlatform;
   /**
    * Passed to ResourceUtil.isSupportedVersion as the reference that the X-Server-Version header
    * is judged against.
    */
   private static int[]                      supportedVersions = { 4, 0, 4 };

   //---- Constructors -------------------------------------------------------
   public ServerEnvironment(DocumentPanel viewerParams)
   {
      this.viewerParams = viewerParams;
      this.logSource = this.viewerParams.getLogSource();
      this.logger = new jiLogManagerProxy(this.logSource);

      // Version and flags start false, so isAvailable reports false until a server response says
      // otherwise.
      this.infoStale = false;
      this.serverFunctions = new HashSet();
      this.docProperties = null;
      this.versionValid = false;
      this.userPermissions = null;
      this.redactableTypeCache = -1;
      this.redactToFileCache = -1;
      this.redactToRepoCache = -1;
      this.batchRedactCache = -1;
      this.controlServlet = false;
      this.viewOnePlatform = false;

      // Three outcomes: server disabled globally, no burn URL configured, or a URL to probe; only
      // the last contacts the server, and in the first two serverUrl stays null and retriesLeft
      // stays 0.
      if (AppUtil.isBurnServerDisabled())
      {
         this.serverUrl = null;
      }
      else if (AppUtil.isBlankUrl(this.viewerParams.getStringSetting(DocumentFlags.BURN_URL)))
      {
         this.retriesLeft = 0;

         if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_RESPONSE))
         {
            jiLogManager
                  .logText(
                        logSource,
                        "No server address configured - check that viewer parameter 'annotationBurnURL' has been set.");
         }

         this.serverUrl = null;
      }
      else
      {

         //----------------------------------------------------------
         // Check that there is a ViewOnePlatform Instance
         //----------------------------------------------------------
         checkViewOnePlatform();
      }
   }

   //---- Public Methods -----------------------------------------------------

   public void run()
   {
      URL burnURL;
      String burnURLString = null;

      // Any exception in this block, including a malformed URL, ends with serverUrl set back to
      // null.
      try
      {
         // Encode burn servlet URL
         burnURLString = this.viewerParams.getStringSetting(DocumentFlags.BURN_URL);
         // Existing op parameters are removed here because the op values this method needs are
         // added to the URL further down.
         burnURLString = UrlQueries.encodeQueryValues(UrlQueries.removeAllQueryParams(
               burnURLString, "op"));

         // Hopefully we have a valid URL
         this.serverUrl = burnURL = new URL(burnURLString);

         //  Set initial retry count
         this.retriesLeft = this.getInitialRetries();

         // The directory must be set before loadServerFunctions, since createRequest and
         // newResponse both pass it on.
         DataSource ds = DataSource.getInstance(this.logSource);
         this.serverEnvDir = new File(ds.getDirectory(), "serverEnv");

         // Marking the info stale makes loadServerFunctions send getserverfuncs now; that call
         // also sets viewOnePlatform, which the branch below reads.
         this.infoStale = true;
         this.loadServerFunctions();

         //-----------------------------------------------------------
         // Construct the URLs and control params required
         // for the control servlet
         //-----------------------------------------------------------
         if (this.viewOnePlatform)
         {

            // The burn value is the servlet URL plus op=redaction and burn=true; the streamer URL
            // is the same address with its query stripped, then op=streamer and element=1. Both
            // are stored as viewer properties.
            String burnOnQueryString = UrlQueries.addQueryParam(
                  UrlQueries.addQueryParam(burnURLString, "op", "redaction"), "burn", "true");

            viewerParams.setProperty(DocumentFlags.BURN_VALUE_PARAM, burnOnQueryString);
            String streamerUrlString = UrlQueries.addQueryParam(
                  UrlQueries.stripQuery(burnURLString), "op", "streamer");
            String queryString = UrlQueries.addQueryParam(streamerUrlString, "element", "1");
            viewerParams.setProperty(DocumentFlags.STREAMER_PARAM, queryString);
         }
      }
      catch (Exception ex)
      {
         jiLogManager.handleException(this.logSource, ex);

         if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_RESPONSE))
         {
            jiLogManager
                  .logText(logSource,
                        "Invalid address for Control Servlet: "
                              + this.viewerParams.getStringSetting(DocumentFlags.BURN_URL));
         }

         this.serverUrl = null;
      }
   }

   private void checkViewOnePlatform()
   {

      // Runs this object's run method through a daemon NamedThread; run reads the viewer settings
      // and logSource assigned earlier in the constructor, so this is its last step.
      NamedThread namedThread = new NamedThread("ViewonePlatform Check", this);
      namedThread.setDaemon(true);
      namedThread.run();
   }

   public boolean isAvailable()
   {
      // Tries the function list again while it is stale and retries remain, so a server that
      // failed earlier can still become available.
      if (this.infoStale)
      {
         this.loadServerFunctions();
      }

      // Example: a supported version with the control header "true" and the platform header absent
      // gives true; an unsupported version gives false whatever the flags say.
      return this.versionValid && (this.controlServlet || this.viewOnePlatform);
   }

   public boolean supportsUserPermissions()
   {
      return this.isAvailable() && this.serverFunctions.contains("getuserpermissions");
   }

   public boolean supportsDocProps()
   {
      return this.isAvailable() && this.serverFunctions.contains("getdocprops");
   }

   public boolean canBatchRedact()
   {
      // Example: the first call with the server available, batchredact listed and the permission
      // granted stores 1; later calls answer without any request until loadDocProps resets the
      // cache to -1.
      if (this.batchRedactCache == -1)
      {
         // Not yet checked this document

         if (this.isAvailable() && this.serverFunctions.contains("batchredact")
               && this.hasPermission("batchredact"))
         {
            this.batchRedactCache = 1; // true
         }
         else
         {
            this.batchRedactCache = 0; // false
         }
      }

      return this.batchRedactCache == 1;
   }

   public boolean canRedact()
   {
      // Each side keeps its own cache, so after the first call this is answered from cached
      // values.
      return this.canRedactToFile() || this.canRedactToRepository();
   }

   public boolean isViewOnePlatform()
   {
      // So we get the value before returning it
      this.loadServerFunctions();
      return this.viewOnePlatform;
   }

   public boolean canRedactToFile()
   {
      // Besides the function and permission, the document type must be redactable; the outcome is
      // cached the same way as canBatchRedact.
      if (this.redactToFileCache == -1)
      {
         // Not yet checked this document

         if (this.isAvailable() && this.serverFunctions.contains("redacttofile")
               && this.hasPermission("redacttofile") && this.isRedactableTypeAllowed())
         {
            this.redactToFileCache = 1; // true
         }
         else
         {
            this.redactToFileCache = 0; // false
         }
      }

      return this.redactToFileCache == 1;
   }

   public boolean canRedactToRepository()
   {
      // Repository redaction also needs the document to accept the result, either as a writable
      // current version or as a new document in its container.
      if (this.redactToRepoCache == -1)
      {
         // Not yet checked this document
            if (this.isAvailable()
                  && this.serverFunctions.contains("redacttorepository")
                  && this.hasPermission("redacttorepository")
                  && this.isRedactableTypeAllowed()
                  && (this.isCurrentVersionWritable() || this.canAddToContainer()))
            {
               this.redactToRepoCache = 1; // true
            }
            else
            {
            this.redactToRepoCache = 0; // false
         }
      }

      return this.redactToRepoCache == 1;
   }

   public boolean isRedactableTypeAllowed()
   {
      // Unknown counts as allowed: the cache only becomes 0 or 1 when the properties carry
      // redactabletype 0 or 1. Example: with no properties loaded, or a value of 2, the cache
      // stays -1, the method returns true and the next call checks again.
      if (this.redactableTypeCache == -1)
      {
         // Not yet checked this document

         if (this.supportsDocProps() && (this.docProperties != null))
         {
            switch (this.docProperties.getInt("redactabletype"))
            {
               case 0:
                  this.redactableTypeCache = 0; // false
                  break;

               case 1:
                  this.redactableTypeCache = 1; // true
                  break;

               default:
                  break;
            }
         }
      }

      return this.redactableTypeCache != 0;
   }

   public void loadDocProps(Object docId)
   {
      // Does nothing unless the server lists getdocprops; otherwise the old properties and every
      // per-document cache are dropped before the request, so a failed request leaves no
      // properties and all checks unknown.
      if (this.supportsDocProps())
      {
         if (this.docProperties != null)
         {
            this.docProperties.clear();
            this.docProperties = null;
         }

         this.redactableTypeCache = -1;
         this.redactToFileCache = -1;
         this.batchRedactCache = -1;
         this.redactToRepoCache = -1;

         MultipartRequest request = null;

         try
         {
            CompletionListener response = this.newResponse();

            request = this.createRequest(response, "getdocprops");
            // toString is called on docId, so a null id ends up in the exception handlers below
            // and leaves the properties null.
            request.addTextPart("docId", docId.toString());

            if (this.checkServiceResponse("getdocprops", request, response))
            {
               MultipartResponse resp = response.getResponse();

               if (resp != null)
               {
                  // The response's property map replaces the old one; the message and errormessage
                  // entries are taken out so they are not listed as document properties, and are
                  // logged only when server-response tracing is on.
                  this.docProperties = resp.getPropertyMap();

                  if (this.docProperties.containsKey("message"))
                  {
                     if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_RESPONSE))
                     {
                        this.logProperty("getdocprops", this.docProperties.removeData("message"));
                     }
                     else
                     {
                        this.docProperties.removeData("message");
                     }
                  }

                  if (this.docProperties.containsKey("errormessage"))
                  {
                     if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_RESPONSE))
                     {
                        this.logProperty("getdocprops", this.docProperties.removeData("errormessage"));
                     }
                     else
                     {
                        this.docProperties.removeData("errormessage");
                     }
                  }
               }
            }

            if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_RESPONSE))
            {
               jiLogManager.logText(this.logSource, this.docProperties
                     .describe("ServerEnvironment: document properties =  "));
            }
         }
         catch (IOException ex)
         {
            jiLogManager.handleException(this.logSource, ex);
         }
         catch (Exception ex)
         {
            jiLogManager.handleException(this.logSource, ex);
         }
         finally
         {
            // The request is closed whether or not the call succeeded.
            if (request != null)
            {
               request.close();
            }
         }
      }
   }

   public boolean hasPermission(String permission)
   {
      // The sets are created before loading, so a failed or unsupported fetch still leaves empty
      // sets and is not repeated; every permission then reads as absent.
      if (this.userPermissions == null)
      {
         this.userPermissions = new HashSet();
         this.userRoles = new HashSet();

         this.loadUserPermissions();
      }

      if (this.userPermissions == null)
      {
         return false;
      }
      else
      {
         return this.userPermissions.contains(permission);
      }
   }

   public String describeDocProps()
   {
      // Lists only properties that carry a translation code, one label=value line each;
      // redactabletype is shown as one of three messages, for 0, 1 and any other value, instead of
      // its raw number.
      StringBuffer sb = new StringBuffer();
      List list = null;

      if (this.docProperties != null)
      {
         list = this.docProperties.getAll();

         for (LabelledData entry : (List<LabelledData>)list)
         {
            if (entry.hasTranslation())
            {
               sb.append(this.getPropertyLabel(entry)).append("=");

               if ("redactabletype".equals(entry.getDataName()))
               {
                  switch (entry.getIntValue())
                  {
                     case 0:
                        sb.append(MessageResources.getMessage(1454, this.logSource));
                        break;
                     case 1:
                        sb.append(MessageResources.getMessage(1453, this.logSource));
                        break;
                     default:
                        sb.append(MessageResources.getMessage(1775, this.logSource));
                        break;
                  }
               }
               else
               {
                  sb.append(this.getPropertyValue(entry));
               }

               sb.append("\n");
            }
         }
      }

      return sb.toString();
   }

   public MultiValueMap buildPayload(NameValuePair[] payloadTemplate, String payloadType)
   {
      // Answers come from two sources: redactionDest, saveType and versionIncrement are filled
      // locally from the capability checks, and j counts how many template entries were answered
      // that way.
      MultiValueMap payload = new MultiValueMap();
      int i = 0;
      int j = 0;

      for (i = 0; i < payloadTemplate.length; i++)
      {
         if ("redactionDest".equals(payloadTemplate[i].getName()))
         {
            // The first option added for a question gets the default attribute through
            // newValueNode. Example: if file redaction is not allowed but repository is,
            // repository becomes the default.
            boolean first = true;
            j++;

            if (this.canRedactToFile())
            {
               jiValidationValueNode value = this.newValueNode(first);
               value.setIntAttribute("i18n", 1745);
               value.setEncryptedText("file");
               payload.put(payloadTemplate[i].getName(), value);
               first = false;
            }

            if (this.canRedactToRepository())
            {
               jiValidationValueNode value = this.newValueNode(first);
               value.setIntAttribute("i18n", 1481);
               value.setEncryptedText("repository");
               payload.put(payloadTemplate[i].getName(), value);

               first = false;
            }
         }
         else if ("saveType".equals(payloadTemplate[i].getName()))
         {
            // Options are added in the order newDoc, versionDoc, replaceDoc, each only when the
            // document properties allow it.
            boolean first = true;
            j++;

            if (this.canAddToContainer())
            {
               jiValidationValueNode value = this.newValueNode(first);
               value.setIntAttribute("i18n", 1741);
               value.setEncryptedText("newDoc");
               payload.put(payloadTemplate[i].getName(), value);
               first = false;
            }

            if (this.isCurrentVersionWritable())
            {
               jiValidationValueNode value = this.newValueNode(first);
               value.setIntAttribute("i18n", 1742);
               value.setEncryptedText("versionDoc");
               payload.put(payloadTemplate[i].getName(), value);
               first = false;
            }

            if (this.canDeleteDoc())
            {
               jiValidationValueNode value = this.newValueNode(first);
               value.setIntAttribute("i18n", 1743);
               value.setEncryptedText("replaceDoc");
               payload.put(payloadTemplate[i].getName(), value);
            }
         }
         else if ("versionIncrement".equals(payloadTemplate[i].getName())
               && (this.isCurrentVersionWritable() || this.canAddToContainer()))
         {
            // This branch is reached only when a new version or new document can be saved, else
            // the entry is not counted in j; major and minor are both offered whenever the
            // document can be added to its container.
            boolean first = true;
            j++;

            if (this.canMajor() || this.canAddToContainer())
            {
               jiValidationValueNode value = this.newValueNode(first);
               value.setIntAttribute("i18n", 1732);
               value.setEncryptedText("major");
               payload.put(payloadTemplate[i].getName(), value);
               first = false;
            }

            if (this.canMinor() || this.canAddToContainer())
            {
               jiValidationValueNode value = this.newValueNode(first);
               value.setIntAttribute("i18n", 1733);
               value.setEncryptedText("minor");
               payload.put(payloadTemplate[i].getName(), value);
            }
         }
      }

      // Remaining questions are answered by the server
      if (j < payloadTemplate.length)
      {
         // Example: a template of redactionDest, saveType and a third question gives j of 2, so
         // the request carries only the entry at index 2, as a questionId part plus a part holding
         // its value.
         MultipartRequest request = null;

         try
         {
            CompletionListener response = this.newResponse();

            request = this.createRequest(response, "getconversationdata");

            for (i = j; i < payloadTemplate.length; i++)
            {
               request.addTextPart("questionId", payloadTemplate[i].getName());
               request.addTextPart(payloadTemplate[i].getName(), payloadTemplate[i].getValue());
            }

            if (this.checkServiceResponse("getconversationdata", request, response))
            {
               // Headers are read again, so a server that now reports an unsupported version
               // leaves only the locally filled answers.
               this.readServerHeaders(response);

               if (this.versionValid)
               {
                  MultipartResponse centorResponse = response.getResponse();
                  if (centorResponse != null)
                  {
                     Part[] responseParts = null;
                     HeaderSet header = null;

                     // Every template name, locally answered ones included, is looked up in the
                     // response, and each part adds one more value under that name; j is reused
                     // here as the part index.
                     for (i = 0; i < payloadTemplate.length; i++)
                     {
                        responseParts = centorResponse.getParts(payloadTemplate[i].getName());

                        if (responseParts != null)
                        {
                           for (j = 0; j < responseParts.length; j++)
                           {
                              header = responseParts[j].getHeaders();

                              // Parts without a name in their Content-Disposition header are only
                              // logged and skipped.
                              if (!header.hasHeaderValue("Content-Disposition", "name"))
                              {
                                 this.logger.log("Invalid content part recieved: "
                                       + responseParts[j]);
                              }
                              else
                              {
                                 jiValidationValueNode value = new jiValidationValueNode();

                                 // Label source priority: a translation code, then a literal
                                 // label, then a translation key; with none of these the value
                                 // carries only its content.
                                 if (header.hasHeader("X-Trans-Code"))
                                 {
                                    value.setAttribute("i18n", header.getHeader("X-Trans-Code"));
                                 }
                                 else if (header.hasHeader("X-Data-Label"))
                                 {
                                    value.setLabel(header.getHeader("X-Data-Label"));
                                 }
                                 else
                                 {
                                    if (header.hasHeader("X-Trans-Key"))
                                    {
                                       value.setI18nKey(header.getHeader("X-Trans-Key"));
                                    }
                                 }

                                 value.setEncryptedText(responseParts[j].getContent());
                                 payload.put(payloadTemplate[i].getName(), value);
                              }
                           }
                        }
                     }
                  }

                  if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_RESPONSE))
                  {
                     jiLogManager.logText(this.logSource,
                           this.appendNodes(payload, "ServerEnvironment: data provided = "));
                  }
               }
            }
            else
            {
               // A mismatched service answer still updates the version and server-type flags from
               // its headers.
               this.readServerHeaders(response);
            }
         }
         catch (IOException ex)
         {
            jiLogManager.handleException(this.logSource, ex);
         }
         catch (Exception ex)
         {
            jiLogManager.handleException(this.logSource, ex);
         }
         finally
         {
            if (request != null)
            {
               request.close();
            }
         }
      }

      return payload;
   }

   private String appendNodes(MultiValueMap values, String msg)
   {
      // Appends one tab-indented line per key, holding whatever values.get returns for that key.
      StringBuffer sb = new StringBuffer(msg);
      Set keys = null;
      jiValidationValueNode currentValue = null;

      keys = values.keySet();

      for (String topKey : (Set<String>)keys)
      {

         currentValue = (jiValidationValueNode) values.get(topKey);

         if (currentValue != null)
         {
            sb.append("\n\t").append(currentValue);
         }
      }

      return sb.toString();
   }

   private int getInitialRetries()
   {
      int retries = 0;

      // Retries stay 0, so no getserverfuncs request is sent, unless SERVER_ENABLED is on; then
      // RETRY_COUNT sets the budget. Example: enabled with RETRY_COUNT 3 allows at most three
      // attempts.
      if (DocumentFlags.getBoolOptionValue(this.logSource, DocumentFlags.SERVER_ENABLED))
      {
         retries = DocumentFlags.getIntOption(this.logSource, DocumentFlags.RETRY_COUNT);
      }

      return retries;
   }

   private boolean isCurrentVersionWritable()
   {
      boolean b = false;

      if (this.supportsDocProps() && (this.docProperties != null))
      {
         // All four flags must agree: current version and writable set, neither reserved nor
         // locked.
         b = this.docProperties.isTrue("currentversion")
               && this.docProperties.isTrue("writable")
               && !this.docProperties.isTrue("reserved")
               && !this.docProperties.isTrue("locked");
      }

      return b;
   }

   private boolean canDeleteDoc()
   {
      // Replacing needs a writable current version as well as candeletedoc.
      return (this.docProperties != null) && this.isCurrentVersionWritable()
            && this.docProperties.isTrue("candeletedoc");
   }

   private boolean canAddToContainer()
   {
      // These checks read the properties directly and need only a loaded map, which loadDocProps
      // fills only when getdocprops is supported.
      return (this.docProperties != null) && this.docProperties.isTrue("canaddtocontainer");
   }

   private boolean canMinor()
   {
      return (this.docProperties != null) && this.docProperties.isTrue("canminor");
   }

   private boolean canMajor()
   {
      return (this.docProperties != null) && this.docProperties.isTrue("canmajor");
   }

   private jiValidationValueNode newValueNode(boolean first)
   {
      // Only the first choice for a question is marked; later nodes carry no default attribute.
      jiValidationValueNode value = new jiValidationValueNode();

      if (first)
      {
         value.setBooleanAttribute("default", true);
      }

      return value;
   }

   private void loadServerFunctions()
   {
      // Example: with retriesLeft 2 and a server that keeps failing, two calls send requests and
      // the third returns at once with infoStale still true.
      if (this.infoStale && (this.retriesLeft > 0))
      {
         MultipartRequest request = null;

         try
         {
            CompletionListener response = this.newResponse();

            request = this.createRequest(response, "getserverfuncs");

            if (this.checkServiceResponse("getserverfuncs", request, response))
            {
               this.readServerHeaders(response);

               if (this.versionValid)
               {
                  MultipartResponse centorResponse = response.getResponse();

                  if (centorResponse != null)
                  {
                     String[] values = centorResponse.getValues("serverfuncsavailable");

                     for (int i = 0; i < values.length; i++)
                     {
                        this.serverFunctions.add(values[i]);
                     }
                  }

                  // Cleared only after a supported version; a response from an unsupported server
                  // keeps the list stale so a later call tries again.
                  this.infoStale = false;

                  if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_RESPONSE))
                  {
                     this.logSet("ServerEnvironment:  functions available = ", this.serverFunctions);
                  }
               }
            }
            else
            {
               this.readServerHeaders(response);
            }
         }
         catch (IOException ex)
         {
            jiLogManager.handleException(this.logSource, ex);
         }
         catch (Exception ex)
         {
            jiLogManager.handleException(this.logSource, ex);
         }
         finally
         {
            if (request != null)
            {
               request.close();
            }

            // Decrementing in finally means an exception also uses up a retry.
            this.retriesLeft = this.retriesLeft - 1;
         }
      }
   }

   private MultipartRequest createRequest(CompletionListener response, String serviceType)
         throws IOException
   {
      // Every service goes to the same servlet URL, told apart by the serverenv parameter;
      // checkServiceResponse then expects that name echoed in X-Op-Serviced.
      MultipartRequest request = new MultipartRequest(this.logSource, this.serverUrl,
            this.serverEnvDir, this.logger, response);

      request.setTrace(jiLogManager.isTrace(jiLogManager.TRACE_SOURCE));
      request.addHeader("Accept", "multipart/form-data");
      request.setParam("serverenv", serviceType);
      // The same timeout value of 5000 is set on every request built here.
      request.setTimeout(5000);

      return request;
   }

   private CompletionListener newResponse()
   {
      CompletionListener completionListener = new CompletionListener(this.logSource,
            this.serverEnvDir, this.logger);

      completionListener.setTrace(jiLogManager.isTrace(jiLogManager.TRACE_SOURCE));

      return completionListener;
   }

   private void readServerHeaders(CompletionListener response)
   {
      // These three headers are the only source of versionValid, controlServlet and
      // viewOnePlatform; a missing header reads as false for the two flags.
      this.versionValid = ResourceUtil.isSupportedVersion(this.logSource, supportedVersions,
            response.getHeader("X-Server-Version"));

      this.controlServlet = "true".equals(response.getHeader("X-Galranix-Control"));
      this.viewOnePlatform = "true".equals(response.getHeader("X-Galranix-ViewOnePlatform"));
   }

   private void loadUserPermissions()
   {
      // supportsUserPermissions runs isAvailable, which may itself send getserverfuncs first.
      if (this.supportsUserPermissions())
      {
         MultipartRequest request = null;

         try
         {
            CompletionListener response = this.newResponse();

            request = this.createRequest(response, "getuserpermissions");

            if (this.checkServiceResponse("getuserpermissions", request, response))
            {
               MultipartResponse centorResponse = response.getResponse();

               if (centorResponse != null)
               {
                  String[] values = centorResponse.getValues("userpermission");

                  for (int i = 0; i < values.length; i++)
                  {
                     this.userPermissions.add(values[i]);
                  }

                  values = centorResponse.getValues("userrole");

                  for (int i = 0; i < values.length; i++)
                  {
                     this.userRoles.add(values[i]);
                  }
               }
            }

            if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_RESPONSE))
            {
               jiLogManager.logText(this.logSource, "ServerEnvironment:  user roles = "
                     + this.userRoles);
               jiLogManager.logText(this.logSource, "ServerEnvironment:  user permissions =  "
                     + this.userPermissions);
            }
         }
         catch (IOException ex)
         {
            jiLogManager.handleException(this.logSource, ex);
         }
         catch (Exception ex)
         {
            jiLogManager.handleException(this.logSource, ex);
         }
         finally
         {
            if (request != null)
            {
               request.close();
            }
         }
      }
   }

   private boolean checkServiceResponse(String param, MultipartRequest request,
         CompletionListener response) throws MalformedURLException, Exception
   {
      // Returns true only when the X-Op-Serviced header names the requested service; a mismatch or
      // any exception yields false, with details logged when server-response tracing is on.
      boolean b = false;
      jiMessageNode node = null;
      String s1 = null;

      try
      {
         // The request node is read only so it can be written to the trace log when the service
         // does not match.
         node = request.getNode();
         s1 = response.getHeader("X-Op-Serviced");
         b = param.equals(s1);

         if (!b)
         {
            if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_RESPONSE))
            {
               if (node != null)
               {
                  jiLogManager.logTraceText(this.logSource, node
                        .getMessageWithParentId(this.logSource));
               }

               jiLogManager
                     .logText(
                           this.logSource,
                           "Server version is valid, but the server did not respond correctly for the requested service:  "
                                 + param + ".  Responded with " + s1);
            }
         }
      }
      catch (Exception ex)
      {
         if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_RESPONSE))
         {
            jiLogManager.logText(this.logSource, "Service not available:  " + param);
         }

         jiLogManager.handleException(this.logSource, ex);
      }

      return b;
   }

   private void logSet(String msg, HashSet set)
   {
      jiLogManager.logText(this.logSource, msg + set);
   }

   private void logProperty(String prefix, LabelledData data)
   {
      jiLogManager.logText(this.logSource, this.getPropertyLabel(data) + "; " + prefix + "="
            + data.getDataItem());
   }

   /**
    * Falls back from the translated message, or the display text when there is no translation, to
    * the raw data name when that gives null.
    */
   private String getPropertyLabel(LabelledData data)
   {
      String s = null;

      if (data.hasTranslation())
      {
         s = MessageResources.getMessage(data.getTranslationCode(), this.logSource);
      }
      else
      {
         s = data.getDisplayText();
      }

      if (s == null)
      {
         s = data.getDataName();
      }

      return s;
   }

   private String getPropertyValue(LabelledData data)
   {
      String s = null;

      // -1 means the value is shown as is, without translation
      if (data.getTranslationType() == -1)
      {
         s = data.getDataItem();
      }
      else
      {
         // Otherwise the translation type itself serves as the message code looked up.
         s = MessageResources.getMessage(data.getTranslationType(), this.logSource);
      }

      return s;
   }
}

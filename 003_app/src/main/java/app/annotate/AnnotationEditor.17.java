package app.annotate;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import app.awt.ElementIterator;
import app.awt.ItemList;
import app.awt.NamedThread;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.DialogUtil;
import app.io.DocumentSource;
import app.net.NetErrorUtil;
import app.net.UrlEncoder;
import ji.res.MessageResources;
import ji.res.ResourceUtil;
import app.util.AnnotationHttpConnection;
import app.util.AppUtil;
import app.util.Config;
import app.util.Platform;
import ji.v1event.ActivationListener;
import ji.v1event.Event;
import valritor.util.Sleep;
import valritor.zip.ZipDecoder;

import valritor.logging.jiLogManager;

public class AnnotationEditor
{
    private static int ANNO_SIZE = 10;
    
    private int dragStartX = 0;
    private int anchorX = 0;

    private NamedThread activeDialog = null;

    private int lastX = -1;
    private boolean hasErrors = false;
    private String errorText;

    private ItemList annotationQueue = new ItemList("jiAnnotate1");

    private AnnotationSaveListener annotationModel = null;

    private String documentKey = null;

    private int annotationVersion = 0;

    
    public final boolean sendAnnotations(AnnotationList list, URL destURL, String mode, String comp, DocumentPanel panel,
                                  ActivationListener listener, DocumentPanel parent,
                                  boolean waitFlag, String encoding, String note,
                                  boolean yesToAll, boolean[] lockFlags,
                                  boolean[] acrFlags, boolean applyAnno)
    {
        boolean isOk = true;

        try
        {
            if(annotationQueue != null)
            {
                annotationQueue.addItem(list);
                           
                if (jiLogManager.isTrace(12))
                    jiLogManager.logText(documentKey, "Annotations queued for sending to " + destURL);
    
                SendThread thread = null;
    
                // While a send thread is active, the list is only queued, and isOk stays true for
                // this call.
                if(activeDialog == null)
                {
                    if(listener != null)
                    {
                        Config.setStatus(resourceString(487));
                        listener.onActivate(new Event(this, 9, ""));
                        listener.onActivate(new Event(this, 15, ""));
                    }
                    
                    thread = new SendThread(destURL, mode, comp, panel,
                                            listener, parent, encoding,
                                            note, yesToAll, lockFlags, acrFlags, applyAnno);
                    
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(documentKey, "sendThread create ");
                    if (!yesToAll)
                    {
                        if (jiLogManager.isTrace(12))
                            jiLogManager.logText(documentKey, "sendThread run");
                        // Without yesToAll, the send runs on the caller's thread and has finished
                        // before this method goes on.
                        thread.run();                
                    }
                    else
                    {
                        if (jiLogManager.isTrace(12))
                            jiLogManager.logText(documentKey, "sendThread start");
                        activeDialog = new NamedThread(documentKey, thread);
                        activeDialog.start();
                    }
                }
    
                // Waiting happens only for a send started on its own thread, and only when the
                // caller asks for it.
                if(waitFlag && yesToAll && (activeDialog != null))
                {
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(documentKey, "sendThread w/cr");
    
                    //check for platform issue
                    if(Platform.isJava2())
                    {
                        if (jiLogManager.isTrace(12))
                            jiLogManager.logText(documentKey, "j2 sendThread j");

                        AppUtil.joinThread(activeDialog, documentKey);
                        if (jiLogManager.isTrace(12))
                            jiLogManager.logText(documentKey, "j2 sendThread finished ");
                    }
                    else
                    {
                        int i = 0;
                        if (jiLogManager.isTrace(12))
                            jiLogManager.logText(documentKey, "msvm sendThread s");
                        // Nothing in this method clears activeDialog. The loop ends only when it
                        // becomes null elsewhere or the application is stopping, polling every 100
                        // ms.
                        while((activeDialog != null) && (!AppUtil.isStopping()))
                        {
                            if (jiLogManager.isTrace(12))
                                jiLogManager.logText(documentKey, "msvm Waiting for sendThread to finish count "
                                                + ++i);
                            Sleep.sleep(100, 40, documentKey);
                        }
                    }
                }
                else
                {
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(documentKey, "sendThread go");
                }
    
                // The result comes from the thread only when this call created it; otherwise isOk
                // stays true.
                if(thread != null)
                {
                    isOk = thread.isComplete();
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(documentKey, "sendThread s: " + isOk);
                }
            }
        }
        catch (Exception e)
        {
            // The listener gets the same pair of events that DelayedEventTask sends, so it is not
            // left waiting on the events sent at the start.
            isOk = false;
            jiLogManager.handleException(documentKey, e);
            try
            {
                if(listener != null)
                {
                    listener.onActivate(new Event(this, 10, ""));
                    listener.onActivate(new Event(this, 16, ""));
                }
            }
            catch(Exception exception)
            {
                jiLogManager.handleException(documentKey, exception);
            }
        }
        return isOk;
    }


    /**
     * Listener failures are ignored so that a progress update cannot abort a send.
     */
    private final void reportProgress(ActivationListener listener, int level)
    {
        try
        {
            if(listener != null)
            {
                listener.onActivate(new Event(this, 4, "" +  level));
            }
        }
        catch(Exception exception)
        {
            //suppressed
        }
    }

    
    private final boolean transmitAnnotations(ji.annotate.api.AnnotationList list,
                                URL destURL,
                                String mode,
                                String component,
                                DocumentPanel document,
                                ActivationListener listener,
                                String encoding,
                                boolean saveToDisk,
                                String note,
                                boolean[] lockFlags,
                                boolean[] acrFlags,
                                boolean useCaches)
    {
        boolean isOk = true;

        boolean isServletReply = true;

        AnnotationHttpConnection connection = null;

        String docIdMsg = "";

        boolean postOptionFlag = DocumentFlags.isSet(documentKey, DocumentFlags.POST_OPTION);
     
    try
        {
            if (jiLogManager.isTrace(12))
                jiLogManager.logText(documentKey, "Sending annotations encoding : " + encoding);

            if(annotationQueue != null)
            {
                // A mode starting with "post", in any case, sends with sendPost; any other mode,
                // including null, uses send.
                if((mode != null) && ((AppUtil.toLowerCaseFor(mode, 4, documentKey)).startsWith("post")))
                    isServletReply = false;
    
                if (jiLogManager.isTrace(12))
                {
                    if (isServletReply)
                        jiLogManager.logText(documentKey, "Sending annotations " + "to servlet " + destURL);
                    else
                        jiLogManager.logText(documentKey, "Sending annotations " + "using POST " + destURL);
                }
    
                showStatus(listener, resourceString(487) + "...");

                byte byteArray[] = encodeAnnotations(list, document, document, false, lockFlags,
                                                     encoding, saveToDisk, !"viewone".equals(document.getParameter(DocumentFlags.VIEWER_TYPE)),
                                                     acrFlags, useCaches, null);
    
                boolean gzippedPayload = false;
                    
                // The body is compressed only when no viewer configuration is posted, so a
                // form-encoded body is never gzipped.
                if(!document.isEnabled(DocumentFlags.POST_VIEWER_CONFIG) && document.isEnabled(DocumentFlags.ANNOTATION_GZIP))
                {
                    byteArray = ZipDecoder.compress(byteArray);
                    if (jiLogManager.isTrace(12))
                    {
                        jiLogManager.logText(documentKey, "Annotation Data is being sent with a GZIP content encoding.");
                        jiLogManager.logText(documentKey, "GZipped Data: \n" + new String(byteArray));
                    }
                        
                    gzippedPayload = true;
                }

                String type = null;

                if(document.isEnabled(DocumentFlags.POST_VIEWER_CONFIG))
                {
                    String charset = encoding;
                        
                    if (charset == null)
                        charset = AppUtil.getDefaultEncoding(documentKey);
                        
                    ByteArrayOutputStream configStream = new ByteArrayOutputStream();
                    // The parameters are written in the same charset that the form fields are
                    // decoded and URL-encoded with below.
                    document.writeParameters(configStream, charset, ResourceUtil.forLocale(documentKey, AppUtil.currentLocale()));
                         
                    configStream.flush();
                    StringBuffer buffer = new StringBuffer();

                    // The body becomes "viewerConfig=<encoded parameters>&annotations=<encoded
                    // annotations>", and the content type is set to match.
                    buffer.append("viewerConfig");
                    buffer.append("=");

                    buffer.append(UrlEncoder.encode(new String(configStream.toByteArray(), charset), charset));
                    buffer.append("&annotations=");
                    buffer.append(UrlEncoder.encode(new String(byteArray, charset), charset));

                    // byteArray is replaced here, so the length passed to the connection below is
                    // the length of the form body.
                    byteArray = buffer.toString().getBytes(charset);

                    type = "application/x-www-form-urlencoded;charset=" + charset;
                }
                else
                {
                    if (encoding == null) 
                    {
                        // Charset not specified, use the default encoding in the content type
                        encoding = AppUtil.getDefaultEncoding(documentKey);
                    }
                    type = "text/plain;charset=" + encoding;
                }

                // The connection is created only after the body is final, because it takes the
                // final length and the gzip flag.
                connection = new AnnotationHttpConnection(destURL, documentKey, isServletReply,
                                                          type, byteArray.length, document, gzippedPayload);
    
                String statusMsg = resourceString(1100) + "...";
                Event statusEvent = new Event(document, 17, statusMsg);
                statusEvent.setBusy(true);
                statusEvent.setProgress(0);
                statusEvent.setMessage(statusMsg);
                postEvent(listener, statusEvent);

                if (jiLogManager.isTrace(12))
                    jiLogManager.logText(documentKey, "Sending total of " + byteArray.length + " bytes...");
    
                if(isServletReply)
                    connection.send(listener, byteArray);
                else
                    connection.sendPost(listener,
                                        byteArray,
                                        (document.isEmbedded() && document.isAuthenticated()),
                                        postOptionFlag, encoding, note, gzippedPayload);
    
                String statusMsg3 = resourceString(1091) + "...";
                Event statusEvent3 =
                    new Event(document, 17, statusMsg3);
                statusEvent3.setBusy(true);
                statusEvent3.setProgress(0);
                statusEvent3.setMessage(statusMsg3);
                postEvent(listener, statusEvent3);

                if (jiLogManager.isTrace(12))
                    jiLogManager.logText(documentKey, "Waiting for reply...");
                    
                String outText = connection.readHeaderResponse();
                if (jiLogManager.isTrace(12))
                    jiLogManager.logText(documentKey, "Header response: " + outText);

                String serverReply = null;
                    
                if(outText != null)
                {
                    serverReply = AnnotationHttpConnection.parseReply(outText, documentKey, false);
                }

                // A reply is an error only when it is non-null, non-empty and not an OK reply. A
                // missing or empty header reply lets the body decide.
                boolean errFlag = serverReply != null;
                if (serverReply != null)
                {
                    errFlag = errFlag & !serverReply.equals("") & !AnnotationHttpConnection.isOkReply(serverReply);
                }

                // The body is read only when the header reply did not already signal an error.
                if (!errFlag)
                {
                    try
                    {
                        outText = connection.readResponse(1024);
                    }
                    catch(IOException e)
                    {
                        //get error status
                        String headerField = connection.getConnection().getHeaderField(0);
                        // For HttpURLConnection, header field 0 is the HTTP status line, so the
                        // rethrown message names the server's status.
                        if(headerField != null)
                            throw new IOException((new StringBuffer()).append("Error saving annotations, server returned: ").append(headerField).toString());
                        else
                            throw new IOException("Error saving annotations");
                    }
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(documentKey, "Response3: " + outText);

                    if(outText != null)
                    {
    
                        // A body containing an HTML doctype counts as success: it is replaced by
                        // "<ok>", so the check below sees an OK reply.
                        if((AppUtil.toLowerCaseFor(outText, 4, documentKey)).indexOf("doctype html") >= 0)
                        {
                            outText = "<ok>";
                        }
                        else
                        if(outText.indexOf("docid") != -1)
                        {
                            // Everything from "docid" onward is appended to the success message
                            // logged at the end.
                            docIdMsg = ", " + outText.substring(outText.indexOf("docid"));
                        }
                        if (jiLogManager.isTrace(12))
                            jiLogManager.logText(documentKey, "Response4: " + outText);
    
                        // A body starting with "RESPONSE", in any case, carries ID replacements
                        // and is not parsed as a status reply; errFlag keeps the header's result.
                        if(!outText.toUpperCase().startsWith("RESPONSE"))
                        {
                            serverReply = AnnotationHttpConnection.parseReply(outText, documentKey, jiLogManager.isTrace(12));

                            if (jiLogManager.isTrace(12))
                                jiLogManager.logText(documentKey, "Response5: " + serverReply);

                            errFlag = !serverReply.equals("") && !AnnotationHttpConnection.isOkReply(serverReply);
                        } else
                        {
                            if (jiLogManager.isTrace(12))
                                jiLogManager.logText(documentKey, "Replacing FileNET ID's");

                            String tag = "<N>";
                            int index = 0;
    
                            boolean tagNotFound = false;
    
                            // skip past the leading tags whose value starts with '#'
                            while(!tagNotFound)
                            {
                                // The first tag follows "RESPONSE", so starting the search at 1
                                // still finds it. Adding 2 leaves index on the tag's closing '>',
                                // and charAt(index + 1) is the first character of its value. Tags
                                // whose value starts with '#' are skipped. For
                                // "RESPONSE<N>#x<N>a=b<N>status=0": the first pass gives index 10
                                // and '#' at 11, so it continues; the second gives index 15 and
                                // 'a' at 16, so it stops.
                                index = outText.indexOf(tag, index + 1) + 2;
    
                                if(index != -1 && outText.charAt(index + 1) == '#')
                                    continue;
                                tagNotFound = true;
                            }
    
                            // constBuf starts just after the last skipped tag; in the example
                            // above it is "a=b<N>status=0".
                            String constBuf = outText.substring(index + 1);                        
                            tagNotFound = false;
    
                            index = 0;
                            String tagId = "";
                            String tagValue = null;

                            // name=value pairs separated by tags, up to the status entry
                            while(!tagNotFound)
                            {
                                // Each entry is "oldId=newId" and entries are separated by "<N>".
                                // In "a=b<N>status=0" the '=' is at 1 and the tag at 3, which
                                // gives replaceId("a", "b"). The next entry, starting at 6, is
                                // "status", and that ends the loop.
                                int equalsIndex = constBuf.indexOf('=', index);
                                int tagIndex = constBuf.indexOf(tag, index);

                                if(equalsIndex != -1)
                                {
                                    tagId = constBuf.substring(index, equalsIndex).trim();

                                    // The "status" entry marks the end of the ID list; nothing
                                    // after it is read as a replacement.
                                    if((AppUtil.toLowerCaseFor(tagId, 4, documentKey)).equals("status"))
                                    {
                                        tagNotFound = true;    
                                    }
                                    else
                                    {
                                        if(tagIndex != -1)
                                        {
                                            tagValue = constBuf.substring(equalsIndex + 1, tagIndex).trim();
                                        }
                                        else
                                        {
                                            tagNotFound = true;
                                            tagValue = constBuf.substring(equalsIndex + 1).trim();
                                        }
    
                                        // An empty value leaves the annotation's ID unchanged.
                                        if(tagValue.length() > 0)
                                        {

                                            replaceId(tagId, tagValue, list);
                                        }
                                        // The tag "<N>" is 3 characters, so this moves index to
                                        // the start of the next entry.
                                        index = tagIndex + 3;
                                    }
                                } 
                                else
                                {
                                    tagNotFound = true;
                                }
                            }
                        }
                    }
                }
    
                if(errFlag)
                {
                    hasErrors = true;
                    isOk = false;

                    String lowerReply = AppUtil.toLowerCaseFor(serverReply, 4, documentKey);

                    String diagInfo = null;
                    // Text after "<dialog>" (8 characters) is shown to the user in place of the
                    // generic message.
                    if(serverReply != null && (lowerReply.indexOf("<dialog>") > -1))
                        diagInfo = serverReply.substring(lowerReply.indexOf("<dialog>") + 8);
                    if(diagInfo != null)
                    {
                        errorText += diagInfo;
                    } else
                    {
                        jiLogManager.logText(documentKey, "Annotation Save: Server response: " + serverReply);
                        errorText += resourceString(1197);
                    }
    
                    if(jiLogManager.isTrace(12))
                    {
                        jiLogManager.logText(documentKey, errorText);
    
                        if(AppUtil.isEmpty(outText))
                            jiLogManager.logText(documentKey, "Reply received: <EMPTY>");
                        else
                            jiLogManager.logText(documentKey, "Reply received ("
                                            + outText.length() + " bytes): " + outText);
                    }
    
                    if((document.getParameter(DocumentFlags.SAVE_RESPONSE_HANDLER) != null) && (serverReply != null))
                    {
                        // An empty reply is passed to the response handler as "<EMPTY>".
                        if(serverReply.equals(""))
                            Config.reportServerResponse("<EMPTY>", document, documentKey);
                        else
                            Config.reportServerResponse(serverReply, document, documentKey);
                    }
                } else
                {
                    if(jiLogManager.isTrace(12) && isServletReply)
                    {
                        if(AppUtil.isEmpty(outText))
                            jiLogManager.logText(documentKey, "Reply received: <EMPTY>");
                        else
                            jiLogManager.logText(documentKey, "Reply received ("
                                            + outText.length() + " bytes): " + outText);
                    }
                }
    
                connection.endResponse();
    
                if(jiLogManager.isTrace(12))
                {
                    if(isServletReply)
                        jiLogManager.logText(documentKey, "Closing servlet stream...");
                    else
                        jiLogManager.logText(documentKey, "Closing POST stream...");
                }
    
                connection.closeStream();
                    
                if(jiLogManager.isTrace(12))
                {
                    if(isServletReply)
                        jiLogManager.logText(documentKey, "Closed servlet stream.");
                    else
                        jiLogManager.logText(documentKey, "Closed POST stream.");
                }
    
                if(jiLogManager.isTrace(12))
                {
                    if(hasErrors)
                        jiLogManager.logText(documentKey, "Send failed");
                    else
                        jiLogManager.logText(documentKey, "Sent OK");
                }
    
                reportProgress(listener, 0);
    
                // hasErrors is a field that nothing in this class clears. A failure from an
                // earlier send therefore makes this one report failure and skip onSaved as well.
                if(hasErrors)
                {
                    showStatus(listener, resourceString(486) + ".");
                    Config.setStatus(resourceString(486));
                    if(listener != null)
                        listener.onActivate(new Event(this, 9, ""));
                } else
                {
                    showStatus(listener, resourceString(480) + ".");
                    Config.setStatus(resourceString(480));
                    if(listener != null)
                        listener.onActivate(new Event(this, 9, ""));
                }
                    
                // The model is notified and the document marked saved only when no error has been
                // recorded.
                if(!hasErrors)
                {
                    if(annotationModel != null)
                    {
                        annotationModel.onSaved(list, annotationVersion, useCaches, documentKey);
                    }
                    document.markAnnotationsSaved();
                }
            } else
            {
                hasErrors = true;
                if (jiLogManager.isTrace(12))
                    jiLogManager.logText(documentKey, "Send aborted");
            }
        }
        catch(Exception e)
        {                
            e.printStackTrace();
            isOk = false;
            errorText += e.toString();
            hasErrors = true;
            if (jiLogManager.isTrace(12))
                jiLogManager.logText(documentKey, "Annotation send failed...");

            if(listener != null)
                listener.onActivate(new Event(this, 1, MessageResources.getString(486, documentKey) + "."));

            try
            {
                jiLogManager.logText(documentKey, destURL.toString());
            }
            catch(Exception exception)
            {
                //suppressed
            }
            try
            {
                if (connection != null)
                {
                    String errDetails = NetErrorUtil.describe(connection.getConnection(), documentKey);
                    jiLogManager.logText(documentKey, errDetails);
                    if(NetErrorUtil.shouldShowDialog())
                    {
                        AppUtil.setInteractive(false);
                        DialogUtil.showMessage(resourceString(479), resourceString(486)
                                            + "#1: " + errDetails, null,
                                            120, null, null,
                                            documentKey);
                    }
                }
            }
            catch (Exception exception)
            {
                //suppressed
            } finally
            {
                // Interactive mode is restored even when no dialog was shown or the dialog threw.
                AppUtil.setInteractive(true);
            }
        }
    finally
        {
            reportProgress(listener, 0);
            try
            {
                // release runs on every path, including failures before or during the send.
                if (connection != null)
                    connection.release();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        
        // The logged message includes any docid text taken from a successful reply.
        if(isOk)
        {
            document.logEvent(this, 24, "annotationsave: ok" + docIdMsg, 1, 1, 0, 0);
        }
        else
        {
            document.logEvent(this, 25, "annotationsave: failed", 1, 1, 0, 0);
        }
        return isOk;
    }
 
    /**
     * Only the first annotation whose ID equals oldId is changed, and the search stops there.
     * Annotations without an ID are skipped.
     */
    private final boolean replaceId(String oldId, String newId, ji.annotate.api.AnnotationList list)
    {
        boolean replaced = false;
        int count = list.size();

        if (jiLogManager.isTrace(12))
            jiLogManager.logText(documentKey, "Replacing ID:" + oldId + " with:" + newId);

        if (count > 0)
        {
            ElementIterator cit = list.keys();
             
            while(cit.hasMoreElements() && !replaced) 
            {
                Annotation annotation = (Annotation)list.get(cit.nextElement());
                if (annotation != null)
                { 
                   String id = annotation.getId();
                   if (id != null)
                   {
                       if (id.equals(oldId))
                       {
                           annotation.setId(newId);
                           replaced = true;
                       }
                   }
                }
            }
        }

        return replaced;
    }

    private final boolean saveAnnotations(AnnotationList list,
                                       URL destURL,
                                       String mode,
                                       Component component,
                                       DocumentPanel document,
                                       ActivationListener listener,
                                       String encoding,
                                       boolean[] lockFlags,
                                       boolean[] acrFlags)
    {
        boolean isOk = true;
        String localFile = null;
    
        if(annotationQueue != null)
        {
            try
            {
                if (jiLogManager.isTrace(12))
                    jiLogManager.logText(documentKey, "Sending annotations");
    
                showStatus(listener, resourceString(487) + "...");
                
                /* write annotations out to a file */
                localFile = writeAnnotationsToFile(list, document, true, null, lockFlags, encoding,
                                            document.isSaveToDisk(), acrFlags, document.isEnabled(DocumentFlags.SAVE_GZIP));
                
                // On this path only SAVE_GZIP controls compression. ANNOTATION_GZIP has no effect
                // here, which is logged.
                if(document.isEnabled(DocumentFlags.ANNOTATION_GZIP) && !document.isEnabled(DocumentFlags.SAVE_GZIP))
                    jiLogManager.logAnnotText(documentKey, "Annotation Data not gzipped by the annotationGZip parameter when using annotationSave parameter.");                            
                   
                if(mode == null)
                    mode = "-";
    
                isOk = AnnotationHttpConnection.uploadFile(destURL.toString(), localFile, documentKey, listener, this, document);
            }
            catch(Exception exception)
            {
                isOk = false;
                exception.printStackTrace();
            }
    
            // The temporary file is deleted whether or not the upload succeeded.
            try
            {
                /* delete the localFile */
                if(localFile != null && DocumentSource.exists(localFile, documentKey))
                    DocumentSource.delete(localFile, documentKey);
            }
            catch(Exception exception)
            {
                jiLogManager.handleException(documentKey, exception);  
            }
         }
        else
        {
            hasErrors = true;
            errorText += "Send aborted";
            if (jiLogManager.isTrace(12))
                jiLogManager.logText(documentKey, errorText);
        }
    
        return isOk;
    }
    
    
    /**
     * Runs once on its own thread: it waits delayMs, then sends the listener two events and clears
     * the status text. Any exception is ignored.
     */
    class DelayedEventTask
        implements Runnable
    {
        ActivationListener eventTarget;
        int delayMs;
    
        public DelayedEventTask(ActivationListener listener, int delay)
        {
            eventTarget = null;
            delayMs = 2000;
            eventTarget = listener;
            delayMs = delay;
        }
    
        public final void run()
        {
            try
            {
                Sleep.sleep(delayMs, 41, documentKey);
    
                eventTarget.onActivate(new Event(this, 10, ""));
                eventTarget.onActivate(new Event(this, 16, ""));
                Config.setStatus(null);
            }
            catch(Exception ex) { }
            finally
            {
                // The listener reference is dropped after the single run.
                eventTarget = null;
            }
        }
    }
}

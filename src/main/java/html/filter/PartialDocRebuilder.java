/*
 * Rebuilds a page file that carries placeholder lines into a self-contained PDF-style file by
 * replacing each placeholder with server-fetched content or an indirect reference. rebuildPage
 * takes a per-page lock and checks for a "%Partial" marker near the start of the file.
 * recombinePage then copies the source to a temporary file, recreates the source for writing and
 * streams the copy back through recombineStream, which recurses into each fetched font, subset
 * font or image. When bulk requests are on, a first pass with no output only collects uncached
 * resource URLs for one combined download before the writing pass. On any failure the original
 * bytes are copied back from the temporary file, and the PageImage counters record what was
 * downloaded or cached.
 */
package html.filter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.document.PageLock;
import app.image.PageImage;
import app.io.DataSource;
import app.io.DocumentSource;
import ji.logging.jiLogger;
import app.net.AttachmentLoader;
import app.net.DocumentInfo;
import ji.res.jiRepository;
import app.util.AppUtil;
import app.util.DocumentSettings;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

public class PartialDocRebuilder {
    
    /**
     * Prefix that toIndirectReference expects once the leading '%' of a line has been stripped;
     * the text after it, up to the first space, becomes the reference name.
     */
    public static String resourcePrefix="*!*@@Resource@";
    
    /**
     * CR LF pair written after each copied non-stream line, each written reference and each
     * imported resource.
     */
    private static final byte[] lineBreak=new byte[] {(byte)13, (byte)10};
    
    
        
    /**
     * Returns a rebuilt PageImage only when the file is marked partial and recombinePage reports
     * success. A file that isn't partial, a null state, a null source file, a false result or an
     * exception all give null, and the lock is released on every path.
     */
    public static PageImage rebuildPage(FilterContext state, String pagePath, jiLogger listener) throws Exception {
        PageImage pageImage=null;
        String sourceFile=null;
        
        // With no state there is no lock to take, so the path itself serves as the monitor and as
        // the value handed to release.
        String pageName=pagePath;
        
        if(state!=null) {
        	sourceFile=state.sourceFile;
            // The string that acquire returns is used both as the monitor below and as the key
            // released in the finally block.
            String sourceLock= PageLock.acquire(state, pagePath, listener);
            pageName=sourceLock;
        }
                
        try {
	        // Only threads that get the same String object back from acquire are serialised here.
	        synchronized (pageName) {
	            
	            // The check reads the same file that recombinePage deletes and rewrites, so it
	            // runs inside the lock.
	            boolean isPartialDocument=isPartialDocument(state, pagePath);
	            
	            if(isPartialDocument) {
	                
	                if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
	                    listener.log("recombining to "+sourceFile);
	                
	                try {
	                    
	                    // With no source file, pageImage stays null, so the caller gets null even
	                    // for a partial document.
	                    if(state!=null && state.sourceFile!=null){
	                        pageImage=new PageImage();
	                        boolean ok=recombinePage(state, pageImage, listener);
	                        
	                        if(ok==false){
	                            listener.log("recombining page "+state.pageNumber+" failed#1!!!");
	                            return null;
	                        }
	                    }
	                    
	                } catch(Exception e){
	                    
	                    if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
	                        listener.log("recombining failed#2");
	                    
	                    // Exceptions from the rebuild are logged and turned into null, so the
	                    // caller can't tell a failed rebuild from a file that isn't partial.
	                    jiLogManager.handleException(pagePath, e);
	                    
	                    return null;
	                }
	            }
	        }
        }finally{
        	// Runs even for the early returns inside the synchronized block.
        	PageLock.release(pageName);
        }
        
        return pageImage;
    }
    
    /**
     * Reports true only when "%Partial" occurs within the first 100 bytes of the state's source
     * file. A null state or source file gives false, and any read error is logged and also gives
     * false. For example, a file starting with a ten-byte header line followed by "%Partial" is
     * detected, while a marker starting after byte 100 is not.
     */
    public static boolean isPartialDocument(FilterContext state, String pagePath) throws Exception {
        DocumentSource docSource=null;
        byte[] b=null;
        
        boolean isPartialDocument=false;
        
        String sourceFile=null;
        
        if(state!=null)
            sourceFile=state.sourceFile;
        
        
        try{
            if(sourceFile!=null){
            
	            docSource=null;
	            try {
	                docSource=new DocumentSource(sourceFile, false, false, 0, pagePath);

	                // A file shorter than 100 bytes leaves the remaining bytes zero, which can't
	                // create a false match for the marker.
	                b=new byte[100];
	                
	                docSource.read(b);
	            }finally{
	                if(docSource!=null)
	                    docSource.close();
	            }
	            
	            if(b!=null){
	                // Decoded with the platform default charset, which is enough to find the plain
	                // ASCII marker.
	                String headString=new String(b);
	                
	                if(headString.indexOf("%Partial") > -1){
	                    isPartialDocument=true;
	                }
	            }
            }
        }catch (Exception e) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                jiLogManager.logText(pagePath, "unable to detect partial doc");
            jiLogManager.handleException(pagePath, e);
        }
        
        return isPartialDocument;
    }
    
    /**
     * Rebuilds the source file in place and returns true only when every step succeeds. It checks
     * that the source exists and is a file, copies it to a temporary file, reads from that copy
     * while rewriting the source, optionally runs a bulk listing pass, then runs the writing pass
     * and marks the connection complete. The outer finally block closes both streams, restores the
     * original from the copy when ok is false, and reopens the hidden source if it was closed.
     */
    public static boolean recombinePage(FilterContext state, PageImage pageImage, jiLogger listener) throws Exception {
        
        boolean ok=false;
        
        // The page location becomes the base URL that RemoteResourceSource appends resource
        // parameters to.
        String pagePath=state.location.toString();
        
        String sourceFile=state.sourceFile;
        ActivationListener activationListener=state.activationListener;
        DocumentPanel docPanel=state.documentPanel;
        String debugLocation=state.debugLocation;
        
        int page=state.pageNumber;
        
        String tmpSourceFile=null;
        
        DocumentSource in=null;
        DocumentSource out=null;
        
        boolean closeHiddenDoc=false;
        
        try{
            long t1=System.currentTimeMillis();
            long timetaken=0;
            
            // isFile is only asked when the source exists; for a missing source sourceIsFile stays
            // false, so both messages are logged and ok stays false.
            boolean sourceExists=DocumentSource.exists(sourceFile, debugLocation);
            boolean sourceIsFile=false;
            if(sourceExists==true)
                sourceIsFile=DocumentSource.isFile(sourceFile, debugLocation);
            
            if(sourceExists==false || sourceIsFile==false){
                if(sourceExists==false)
                    jiLogManager.logText(debugLocation,  "Missing source file for page "+page);
                
            	if(sourceIsFile==false)
            		jiLogManager.logText(debugLocation,  "Source is not a file for page "+page);
            }else{
                // The temporary copy serves as the read side of both passes and as the backup
                // restored on failure.
                tmpSourceFile=DataSource.getInstance(debugLocation).createTempName();
                
                ResourceSource resourceSource=null;
                
                AttachmentLoader loader=null;
                
            	try{
	                loader=new AttachmentLoader(debugLocation);
	                
	                DocumentInfo docInfo=loader.getDocumentInfo(pagePath, debugLocation);
	                
	                // Paths are compared ignoring case; the open hidden source is closed before
	                // the file is copied, deleted and rewritten.
	                if(state.hiddenSource!=null && state.hiddenSource.getPath().toLowerCase().equals(sourceFile.toLowerCase())){
	                    closeHiddenDoc=true; //reopened in finally
	                    state.hiddenSource.close();
	                }
	                
	                DocumentSource.copy(sourceFile, tmpSourceFile, docPanel, debugLocation);
	                
	                in=new DocumentSource(tmpSourceFile , false, false, 0, debugLocation);
	                
	                out=null;
	                
	                try{
	                    
	                    // Paired with deactivate and close in the finally block below, which run
	                    // on every path once the loader exists.
	                    loader.activate(activationListener);
	                    
	                    // The resource source records its download and cache counts directly in
	                    // pageImage and merges later download info into docInfo.
	                    resourceSource=new RemoteResourceSource(pagePath, pageImage, activationListener, loader, docInfo, listener);
	                    
	                    // From here until ok becomes true the source on disk is incomplete, and
	                    // only the temporary copy holds the original bytes.
	                    DocumentSource.delete(sourceFile, debugLocation);
	                    
	                    out=new DocumentSource(sourceFile, true, false, 0, debugLocation);
	                    
	                    // Bulk fetching needs both the server option and the local setting to be
	                    // on.
	                    boolean bulkRequest=AttachmentLoader.isFeatureEnabled(debugLocation, state.serverOptions, "bulkresourcerequest");
	                    
	                    boolean switchedOnBulk=bulkRequest && DocumentSettings.getBooleanSetting(DocumentFlags.bulkResourceRequest, debugLocation);
	                    
	                    if(switchedOnBulk){
	                        // Each saved value is later put back into the same field it was read
	                        // from, because the listing pass moves counts from cached to
	                        // downloaded in advance of the bulk request.
	                        int saveImages=pageImage.fontsCached;
	                        int saveFonts=pageImage.imagesCached;
	                        int saveBulkImages=pageImage.fontsDownloaded;
	                        int saveBulkFonts=pageImage.imagesDownloaded;
	                        
	                        boolean doLog=jiLogManager.isTrace(jiLogManager.TRACE_FILTER);
	                        
	                        //get list of requests
	                        Vector files=new Vector();
	                        
	                        // Listing pass: with no output stream and a non-null list, reference
	                        // lines add URLs of resources not yet cached instead of fetching them,
	                        // so no nested files are opened.
	                        recombineStream(in, null, resourceSource, debugLocation, activationListener, state.documentPanel, loader, page,  0, pageImage, files, doLog,  listener);
	                        // Rewinds the temporary copy so the writing pass reads it from the
	                        // start.
	                        in.seek(0);
	                        
	                        //retrieve ALL resources in a single request
	                        URL[] fonts=new URL[files.size()];
	                        // Entries stay null when the base URL is not valid; otherwise each
	                        // collected string becomes one URL in list order.
	                        if(AppUtil.isValidUrl(resourceSource.getBaseUrl())){
	                            for(int f=0;f<files.size();f++){
	                                String fontFile=(String)files.elementAt(f);
	                                fonts[f]=new URL(fontFile.toString());
	                            }
	                        }
	                        
	                        // Fetches every listed resource in one request to the base URL with
	                        // the bulk flag appended; the fixed arguments are passed to the loader
	                        // as they stand.
	                        DocumentInfo docInfo1=loader.requestBulk(18, new URL(resourceSource.getBaseUrl()+"&bulkresourcerequest=true"), fonts, false, true, "resources", "noconmsg", loader.getRequestMode(), true, state.documentPanel, activationListener, false, null, false);
		                    
		                    // Network time and byte counts are added whether or not the bulk
		                    // request returned anything.
		                    pageImage.networkTime += loader.getLastDuration();
		                    pageImage.bytesReceived += loader.getLastBytesReceived();
		                    pageImage.bytesSent += loader.getLastBytesSent();
		                    
	                        // On success, the bulk response info is merged into the page's
	                        // DocumentInfo. If the writing pass then finds a listed font in the
	                        // loader cache, fontsCached rises by one again, so the font nets one
	                        // download and no cache hit. On a null result the four counters are
	                        // reverted, and the individual fetches count themselves.
	                        if(docInfo1!=null){
	                            if(docInfo!=null)
	                                docInfo.merge(docInfo1);
	                        }else{
	                            //restore counters
	                            pageImage.fontsCached=saveImages;
	                            pageImage.imagesCached=saveFonts;
	                            pageImage.fontsDownloaded=saveBulkImages;
	                            pageImage.imagesDownloaded=saveBulkFonts;
	                        }
	                    }
	                    
	                    // Writing pass: every reference is fetched, using the loader cache or
	                    // local store where possible, and written into the recreated source.
	                    recombineStream(in, out, resourceSource, debugLocation, activationListener, state.documentPanel, loader, page,  0, pageImage, null, jiLogManager.isTrace(jiLogManager.TRACE_FILTER),  listener);
	                    
	                    // getConnection returns the docInfo passed to the constructor, which by
	                    // now holds any merged bulk and per-resource download info.
	                    if(AttachmentLoader.isCompletionEnabled(debugLocation)){
		                    DocumentInfo info=resourceSource.getConnection();
		                    
		                    if(info!=null){
		                        info.complete();
		                    }
	                    }
	                    
	                    // Set only after both passes and completion; any earlier exception leaves
	                    // it false, so the outer finally block restores the original.
	                    ok=true;
	                    
	                } catch (Exception e) {
	                	
	                    // The exception is logged and printed rather than rethrown; the false
	                    // result is the only signal to the caller.
	                    jiLogManager.logText(debugLocation, "Failed#4 to rebuild page "+page);
	                    e.printStackTrace();
	                } finally{
	                    try {
	                        // Drops the resource source's references to pageImage and the
	                        // connection; errors from this are ignored.
	                        if(resourceSource!=null)
	                            resourceSource.release();
	                    } catch (Exception e) {}
	                }
            	}catch(Exception e){
            		// Covers failures before the passes start, such as creating the loader,
            		// reading document info, copying to the temporary file or opening it.
            		jiLogManager.logText(debugLocation, "Failed#5 to start rebuild page "+page);
	                e.printStackTrace();
            	}finally{
	                // After success the temporary copy is no longer needed; after failure it is
	                // kept so the outer finally block can copy it back.
	                if(ok){
	                    
	                    try {
	                        if(in!=null){
	                            in.close();
	                        }
	                        
	                        if(tmpSourceFile!=null)
		                		if(DocumentSource.exists(tmpSourceFile, debugLocation)){
		                			DocumentSource.delete(tmpSourceFile, debugLocation);
		                		}
	                    } catch (Exception e) {
	                        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
	                            jiLogManager.logText(debugLocation,
	                                    "Couldn't delete temporary reconstruction page " + page + " file: "
	                                         + e.getMessage());
	                        }
	                    }
	                   
	                }
                
	                // Errors while deactivating or closing the loader are ignored so they can't
	                // replace the method's result.
	                try {
	                    loader.deactivate(activationListener);
	                    loader.close();
	                }catch (Exception e) {}
                }
                
            }
            
            // Elapsed time covers the copy, both passes and all network requests.
            timetaken=System.currentTimeMillis()-t1;
            
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                jiLogManager.logText(debugLocation, "time taken to parse doc = " + timetaken + "ms");
            
        } finally {
            // Also reached when the existence checks at the start throw, so both handles are
            // closed on every exit.
            if(in!=null)
                in.close(); // don't leave file open
            
            if(out!=null)
                out.close(); //close open file
            
            // Restores the original by deleting the partly written source, copying the temporary
            // file back over it and then deleting the temporary file.
            if(!ok){ //failed, put back original
                if(DocumentSource.exists(sourceFile, debugLocation))
                    DocumentSource.delete(sourceFile, debugLocation);
                
                if(tmpSourceFile!=null)
                    DocumentSource.copy(tmpSourceFile, sourceFile, docPanel, debugLocation); //copy source back over
                
                try {
                    if(DocumentSource.exists(tmpSourceFile, debugLocation))
                        DocumentSource.delete(tmpSourceFile, debugLocation);
                } catch (Exception e) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                        jiLogManager.logText(debugLocation,
                                "Couldn't delete temporary reconstruction page " + page + " file: "
                                     + e.getMessage());
                }
            }
            
            // Reopens the hidden source for reading on whichever file now exists, rebuilt or
            // restored.
            if(closeHiddenDoc)
                state.hiddenSource=new DocumentSource(sourceFile, false, false, 0, debugLocation);
        }
        
        return ok;
    }
    
    /**
     * Resolves the reference names found in a page to URLs for the listing pass or to opened
     * sources for the writing pass; RemoteResourceSource below implements it.
     */
    public interface ResourceSource {
        public DocumentInfo getConnection();
        
        public String getBaseUrl();
        
        public String buildResourceUrl(String link);
        
        public DocumentSource fetchImage(String name, ActivationListener listener, Object source, AttachmentLoader loader);
        
        /**
         * Returns an already stored copy of a resource, or null when none is held.
         */
        public DocumentSource openCachedResource(String fontName, ActivationListener listener, Object source, AttachmentLoader loader);
        
        /**
         * The subset flag selects which request parameter the font name is sent under.
         */
        public String buildFontUrl(String link, boolean subsetRequest);
        
        public DocumentSource fetchFont(String name, ActivationListener listener, Object source, AttachmentLoader loader, boolean subsetRequest);
        
        public void release();
    }
    
    /**
     * Copies in to out line by line, replacing placeholder lines and copying stream bodies as raw
     * bytes. Each fetched resource is parsed by a recursive call at depth+1 that writes into the
     * same output, so imported content lands inline. With out null and bulkFiles set it only
     * collects URLs; with out set and bulkFiles null it fetches and writes. After the last line, a
     * stream that contained "%Partial" must also have contained xref, trailer and startxref lines
     * and must not end inside a stream.
     */
    public static void recombineStream(DocumentSource in, DocumentSource out, ResourceSource resourceSource, String debugLocation, ActivationListener listener, Object source, AttachmentLoader loader, int page,  int depth, PageImage pageImage, Vector bulkFiles, boolean log,  jiLogger logger) throws Exception{
        // The top call is depth 0, so eleven nested levels are allowed and a twelfth throws, which
        // bounds imported files that reference further files.
        if(depth>10)
            throw new Exception("recombine error, depth");
        
        DocumentSource resourceSource1=null;
        
        String line=null;
        
        boolean markedPartial=false;
        boolean markeredXref=false;
        boolean markeredTrailer=false;
        boolean markeredStartxref=false;
        
        // Position before the current line was read, so a stream copy starts at the beginning of
        // the "stream" line itself.
        long prevPos=in.getPosition();
        long streamStartPos=0;
        long streamEndPos=0;
        
        boolean inStream=false;
        
        while((line=in.readLine())!=null){
            
            /*
             * Lines handled:
             *
             * %Partial                  marks a partial document
             * %*!*@@Ref <resource>      imports a font file, font or image resource
             * %*!*@@Resource@...        becomes an indirect reference
             * stream ... endstream      copied as raw bytes
             * anything else             copied as is
             *
             */
            
            if(markedPartial==false && line.startsWith("%Partial")){
                // Only the first marker is recognised, and the marker line is not written to the
                // output; any later "%Partial" line falls through and is copied.
                markedPartial=true;
            }else if(inStream==false && line.startsWith("%*!*@@Ref ")){
                
            	String importName= line.substring(("%*!*@@Ref ").length());
                
                
                if(importName != null){
                    if(log)
                        logger.log("importing file "+importName);
                    
                    resourceSource1=null;
                    
                    try{
	                    
	                    // Expected form is "fontfile-<subName>-<objNum>:<checksum>". For
	                    // "fontfile-12-3:abc", start1=8, end1=11 and end2=13, so subName="12",
	                    // objNum="3" and checksum="abc". The header "12 3 obj" is then written and
	                    // the font is requested as "fontfile-abc".
	                    if(importName.startsWith("fontfile-")){
	                        String subName=null;
	                        String checkSum=null;
	                        
	                        int start1=importName.indexOf("-");
	                        int end1=-1;
	                        int end2=-1;
	                        if(start1>-1){
	                            if(importName.length()>start1+1){
	                                end1=importName.indexOf("-", start1+1);
	                                
	                                if(end1>-1){
	                                    if(importName.length()>end1+1){
	                                        end2=importName.indexOf(":", end1+1);
	                                    }
	                                }
	                            }
	                        }
	                        
	                        if(start1>-1 && end1>-1 && end2 >-1){
	                            subName=importName.substring(start1+1, end1);
	                            String objNum=importName.substring(end1+1, end2);
	                            
	                            if(importName.length()>end2+1)
	                                checkSum=importName.substring(end2+1, importName.length());
	                            
	                            // An empty or "-1" checksum, or a malformed specification, is only
	                            // logged here; in the writing pass the null source then makes the
	                            // check below throw.
	                            if(AppUtil.isEmpty(checkSum)==false){
	                                if(!checkSum.equalsIgnoreCase("-1")){
		                                StringBuffer str1=new StringBuffer();
		                                
		                                str1.append(subName);
		                                str1.append(" ");
		                                str1.append(objNum);
		                                str1.append(" ");
		                                str1.append("obj");
		                                str1.append("\r\n");
		                                
		                                String objString=str1.toString();
		                                
		                                if(out!=null)
		                                    out.write(objString.getBytes()); //place in header
		                                
		                                String coreName="fontfile-"+checkSum;
		                                
		                                // The writing pass fetches the subset font at once, while
		                                // the listing pass only builds its URL.
		                                if(bulkFiles==null)
		                                    resourceSource1=resourceSource.fetchFont(coreName, listener, source, loader, true);
	                                    else{
	                                        //resolve files
	                                        String ref=resourceSource.buildFontUrl(coreName, true);
	                                        
	                                        // Only subset fonts absent from the loader cache are
	                                        // listed, and only when subset caching is on. A copy
	                                        // already in the local stream store is opened only to
	                                        // check it, and is closed at once; the writing pass
	                                        // counts it as cached.
	                                        if(AppUtil.isValidUrl(ref) && loader.getCached(new URL(ref))==null && DocumentSettings.getBooleanSetting(DocumentFlags.cacheSubsetFonts, debugLocation)){
	                                        	DocumentSource fontFragmentFile=resourceSource.openCachedResource(coreName, listener, source, loader);
	                                        	
	                                        	// If not stored locally, the font is listed and one
	                                        	// count moves from cached to downloaded. If stored,
	                                        	// openCachedResource has already added one to
	                                        	// fontsCached, so the decrement leaves the count
	                                        	// unchanged.
	                                        	if(fontFragmentFile==null){
	                                        		bulkFiles.addElement(ref);
	                                        		pageImage.fontsDownloaded++;
	                                        		pageImage.fontsCached--;
	                                        		
	                                        	}else{
	                                        		fontFragmentFile.close();
	                                        		pageImage.fontsCached--;
	                                        	}
	                                        }
	                                    }
	                                }else
	                                    logger.log("Invalid checksum specified "+checkSum+" for page "+page);
	                                
	                            }else
	                                logger.log("Invalid resource specification "+importName+" for page "+page);
	                            
	                        }else
	                            logger.log("Invalid resource specification "+importName+" for page "+page);
	                    }else if(importName.startsWith("font-")){
	                        
	                        // Whole fonts are requested without the subset flag and are never
	                        // looked up in the local stream store.
	                        if(bulkFiles==null)
	                            resourceSource1=resourceSource.fetchFont(importName, listener, source, loader, false);
	                        else{
	                            //resolve files
	                            String ref=resourceSource.buildFontUrl(importName, false);
	                            
	                            if(AppUtil.isValidUrl(ref)){
	                            	if(loader.getCached(new URL(ref))==null){
	                            		bulkFiles.addElement(ref);
	                            		pageImage.fontsDownloaded++;
	                            		pageImage.fontsCached--;
	                            	}
	                            }
	                        }
	                        
	                    }else if(importName.startsWith("image-")){
	                        
	                        // Images go through the same list-or-fetch choice, using the image
	                        // counters.
	                        if(bulkFiles==null)
	                            resourceSource1=resourceSource.fetchImage(importName, listener, source, loader);
	                        else{
	                            //resolve files
	                            String ref=resourceSource.buildResourceUrl(importName);
	                            
	                            if(AppUtil.isValidUrl(ref)){
	                                if(loader.getCached(new URL(ref))==null){
	                                    bulkFiles.addElement(ref);
	                                    pageImage.imagesDownloaded++;
	                                    pageImage.imagesCached--;
	                                }
	                            }
	                        }
	                    }else{
	                        // An unknown prefix ends the rebuild in both passes.
	                        logger.log("Unknown resource type: "+importName+" for page "+page);
	                        throw new Exception("Unknown resource type");
	                    }
	                    
	                    // The fetched source is closed and cleared in the inner finally block even
	                    // when the nested parse throws, and a line break follows its content.
	                    if(resourceSource1!=null){
	                        
	                        try {
	                            recombineStream(resourceSource1, out, resourceSource, debugLocation, listener, source, loader, page, depth+1, pageImage, bulkFiles, log,  logger);
	                        } finally{
	                            resourceSource1.close(); //make sure file closed
	                            resourceSource1=null;
	                        }
	                        
	                        if(out!=null)
	                            out.write(lineBreak);
	                    }else{
	                        // A null source is expected in the listing pass, where nothing is
	                        // fetched.
	                        if(bulkFiles==null){
	                            logger.log("Unable to obtain resource: "+importName+" for page "+page);
	                            throw new Exception("Unable to obtain resource");
	                        }
	                    }
                    } finally{        
                        // Closes a fetched source on any path that skips the inner finally block.
                        if(resourceSource1!=null){
	                        logger.log("Resource was not closed correctly for page "+page+", closing now...");
	                        resourceSource1.close();                 
	                        resourceSource1=null;
	                    }
	                    
                    }
                }
            }else if(inStream==false && line.startsWith("%*!*@@Resource")){
                // Dropping the leading '%' makes the line start with resourcePrefix. Anything
                // other than a parsed reference written to an open output is logged and ends the
                // rebuild.
                String importName= toIndirectReference(line.substring(1));
                
                if(importName!=null && out!=null){
                    out.write(importName.getBytes());
                    out.write(lineBreak);
                }else {
                	
                	logger.log("Recombine error: "+line+" for page "+page);
                    throw new Exception("recombine error");
                }
            }else if(inStream==false && line.startsWith("stream")){
                // Stream lines are not written one by one and placeholder lines inside a stream
                // are not interpreted; the whole region is copied as bytes at endstream.
                streamStartPos=prevPos;
                
                inStream=true;
            }else if(inStream==true && line.startsWith("endstream")){
                // Copies the bytes from the "stream" line up to the reader's position after the
                // "endstream" line in chunks of at most 51,200 bytes. For a 120,000-byte region
                // the reads are 51,200, 51,200 and 17,600 bytes, and the loop also stops if a read
                // returns a negative count.
                if(out!=null){
                    out.flush();
                    
                    //copy data
                    streamEndPos=in.getPosition();
                    
                    in.seek(streamStartPos);
                    
                    int readTotal=-1;
                    
                    int maxSwallow=50*1024; //50k
                    
                    int len=(int) (streamEndPos - streamStartPos);
                    int maxRead=len>maxSwallow?maxSwallow:len;
                    
                    byte[] b=new byte[maxRead];
                    
                    readTotal=in.read(b);
                    
                    if(readTotal>0){
                        while(len>0 && readTotal>=0){
                            len-=readTotal;
                            out.write(b, 0, readTotal);
                            
                            if(len>0){
                                readTotal=in.read(b, 0, len>maxSwallow?maxSwallow:len);
                            }
                        }
                    }
                    
                    //reset streams
                    in.seek(streamEndPos);
                }
                
                inStream=false;
            }else {
                if(inStream==false){
                    //normal file processing of valid tags
                    
                    if(line.length()>0){
                        // The markers are matched as case-insensitive prefixes, so only lines
                        // beginning with xref, startxref or trailer count.
                        switch(Character.toLowerCase(line.charAt(0))) {
                            case 'x':
                                if(line.toLowerCase().startsWith("xref")){
                                    markeredXref=true;
                                }
                                break;
                            case 's':
                                if(line.toLowerCase().startsWith("startxref")){
                                    markeredStartxref=true;
                                }
                                break;
                            case 't':
                                if(line.toLowerCase().startsWith("trailer")){
                                    markeredTrailer=true;
                                }
                                break;
                        }
                    }
                    
                    if(out!=null){
                        out.write(line.getBytes());
                    }
                    
                    // No line break follows the final line of the input, so an imported file gets
                    // its closing break from the caller instead.
                    if(in.getPosition()<in.getLength() && out!=null)
                        out.write(lineBreak);
                }
            }
            
            prevPos=in.getPosition();
        }
        
        // Each recursion level checks only its own markers, so imported files without "%Partial"
        // are never validated here.
        if(markedPartial==true && (markeredXref==false || markeredTrailer==false || markeredStartxref==false || inStream==true)){
            logger.log("Found xref="+markeredXref+", found trailer="+markeredTrailer+", found startxref="+markeredStartxref+", in stream="+inStream);
            
             throw new Exception("Rebuild failure");
        }
    }
    
    /**
     * Turns "<prefix><name> <spec>" into "/<name> <objNum> <genNum> R", where spec holds up to six
     * ';'-separated fields. For "...Font1 a;b;0;0;12;0" the result is "/Font1 12 0 R". A missing
     * prefix, a missing space or a non-numeric value in fields three to six gives null. Missing
     * fields default to 0, fields beyond six are ignored, and because StringTokenizer skips empty
     * tokens, ";;" shifts the later fields one place left.
     */
    private static String toIndirectReference(String objRef){
        String reference=null;
        
        if(objRef.startsWith(resourcePrefix)){
            try {
                int start=objRef.indexOf(' ', resourcePrefix.length());
                
                if(start>-1){
                    String fileName=objRef.substring(resourcePrefix.length(), start);
                    String resourceSpec=objRef.substring(start+1, objRef.length()).trim();
                    
                    StringTokenizer tokens=new StringTokenizer(resourceSpec, ";");
                    String rootName=null;
                    String extName=null;
                    long fileOffset=0;
                    long chunkNum=0;
                    long objNum=0;
                    long genNum=0;
                    
                    int counter=0;
                    
                    try {
                        
                        while(tokens.hasMoreElements()){
                            String token=tokens.nextToken();
                            
                            switch(counter){
                                case 0:  rootName=token;
                                			break;
                                case 1:  extName=token;
										break;
                                case 2:  fileOffset=Long.parseLong(token);
										break;
                                case 3:  chunkNum=Long.parseLong(token);
										break;
                                case 4:  objNum=Long.parseLong(token);
										break;
                                case 5:  genNum=Long.parseLong(token);
										break;
                            }
                            
                            counter++;
                        }
                        
                        // Only the fifth and sixth fields reach the result; the others are parsed
                        // only so that bad values reject the line.
                        reference="/"+fileName+" "+objNum+" "+genNum+" R";
                        
                    }catch (NumberFormatException e) {
                        return null;
                    }
                    
                }
            }catch(Exception e){}
        }
        
        return reference;
    }
    
    /**
     * Builds resource URLs by appending "&resource=" or "&sresource=" plus the name to the page's
     * base URL, downloads them through the AttachmentLoader, and records each result in the
     * PageImage counters. Subset fonts can also be kept in a local stream store as "<name>.tmp"
     * files. The source object passed to each method must be a DocumentPanel, since its resource
     * name is used as the log and repository location.
     */
    private static class RemoteResourceSource implements ResourceSource {
        
        PageImage pageImage=null;
        DocumentInfo connection=null;
        String baseUrl="";
        jiLogger logger;
        
        public RemoteResourceSource(String baseUrl, PageImage pageImage, ActivationListener listener, AttachmentLoader loader, DocumentInfo connection, jiLogger logger){
            this.baseUrl=baseUrl;
            this.pageImage=pageImage;
            this.connection=connection;
            this.logger=logger;
        }
        
        public final DocumentInfo getConnection(){
            return connection;
        }
        
        /**
         * fetchFont, fetchImage and openCachedResource update pageImage, so they must not run
         * after release.
         */
        public final void release(){
            this.pageImage=null;
            this.connection=null;
        }
        
        /**
         * May return null, which callers treat as having no local store.
         */
        private final String buildTempPath(String fontName, String source){
                        
            return jiRepository.resolvePath(fontName+".tmp", "stream", source);
        }
        
        /**
         * Returns an open source on the stored copy and counts it as cached, or null when no copy
         * exists. Errors, including a source object that is not a DocumentPanel, are printed and
         * give null.
         */
        public final DocumentSource openCachedResource(String fontName, ActivationListener listener, Object source, AttachmentLoader loader){
            DocumentSource fontFragmentFile=null;
            
            try{
                String debugLocation=((DocumentPanel)source).getResourceName();
                
                String path=buildTempPath(fontName, debugLocation);
                
                if(path!=null){
                    
                    boolean exists=DocumentSource.exists(path, debugLocation);
                    
                    if(exists==true){
                        pageImage.fontsCached++;
                        fontFragmentFile=new DocumentSource(path, false, false, 0, ((DocumentPanel)source).getResourceName());
                    }
                }
                
            }catch(Exception e){
                e.printStackTrace();
            }
            
            return fontFragmentFile;
        }
        
        /**
         * Returns null when the base URL is not valid; otherwise the result is
         * "<base>&sresource=<link>" or "<base>&resource=<link>".
         */
        public final String buildFontUrl(String link, boolean subsetRequest){
            String ref=null;
            
            if(AppUtil.isValidUrl(getBaseUrl())){
                if(subsetRequest)
                    ref=getBaseUrl()+"&sresource="+link;
                else
                    ref=getBaseUrl()+"&resource="+link;
            }
            
            return ref;
        }
        
        /**
         * Counts the request first, then for a subset font with caching on tries the local store,
         * which returns early and counts as cached. Otherwise it downloads, counting a download
         * with network stats and merged info, or a loader cache hit. A subset font with caching on
         * is copied into the local store and removed from the loader cache, so later requests find
         * it locally. Failures are printed and return null.
         */
        public final DocumentSource fetchFont(String name, ActivationListener listener, Object source, AttachmentLoader loader, boolean subsetRequest){
            DocumentSource fontFragmentFile=null;
            
            String debugLocation1=((DocumentPanel)source).getResourceName();
            
            if(AppUtil.isValidUrl(getBaseUrl())){
                //track
                pageImage.fontRequests++;
                
                if(subsetRequest && DocumentSettings.getBooleanSetting(DocumentFlags.cacheSubsetFonts, debugLocation1)){
                    //try fetch locally
                    fontFragmentFile=openCachedResource(name, listener, source, loader);
                    if(fontFragmentFile!=null)
                        return fontFragmentFile;
                }
                
                String ref=null;
                
                if(subsetRequest)
                    ref=getBaseUrl()+"&sresource="+name;
                else
                    ref=getBaseUrl()+"&resource="+name;
                
                try {
                    if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                        this.logger.log("retrieving font resource: "+ref);
                    
                    String pathName1=loader.download(18, new URL(ref), false, true, "resources",  "noconmsg", loader.getRequestMode(), false,  source, null, null);
                    
                    if(pathName1!=null){
                        if(loader.isFromCache()==false) {
                            pageImage.fontsDownloaded++;
                            
                            pageImage.networkTime += loader.getLastDuration();
                            pageImage.bytesReceived += loader.getLastBytesReceived();
                            pageImage.bytesSent += loader.getLastBytesSent();
                            
                            if(connection!=null)
                            	connection.merge(loader.getDocumentInfo(ref, debugLocation1));
                        }else
                            pageImage.fontsCached++;
                        
                        String path=buildTempPath(name, debugLocation1);
                        
                        if(subsetRequest && DocumentSettings.getBooleanSetting(DocumentFlags.cacheSubsetFonts, debugLocation1) && path!=null){
                            DocumentSource.copyFile(pathName1, path, debugLocation1, true);
                            loader.removeCached(new URL(ref), debugLocation1);
                            
                            fontFragmentFile=new DocumentSource(path, false, false, 0, debugLocation1);
                        }else{
                            fontFragmentFile=new DocumentSource(pathName1, false, false, 0, debugLocation1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }else{
                if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                    this.logger.log("Can't construct partial PDF documents from local disc");
                
                fontFragmentFile=null;
            }
            
            return fontFragmentFile;
        }
        
        public final String buildResourceUrl(String link){
            if(AppUtil.isValidUrl(getBaseUrl())){
                return getBaseUrl()+"&resource="+link;
            }else
                return null;
        }
        
        /**
         * Unlike fetchFont, it counts a request only after a successful download and never uses
         * the local stream store. Errors are passed to the log manager and return null.
         */
        public final DocumentSource fetchImage(String link, ActivationListener listener, Object source, AttachmentLoader loader){
            DocumentSource fontFragmentFile=null;
            
            String debugLocation1=((DocumentPanel)source).getResourceName();
            
            if(AppUtil.isValidUrl(getBaseUrl())){
                String ref=null;
                
                ref=getBaseUrl()+"&resource="+link;
                
                try {
                    if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                        this.logger.log("retrieving image resource: "+ref);
                    
                    
                    String pathName1=loader.download(18, new URL(ref), false, true, "resources", "noconmsg", loader.getRequestMode(), false, source, null, null);
                    
                    if(pathName1!=null){
                        pageImage.imageRequests++; //track all fetches
                        
                        if(loader.isFromCache()==false) {
                            pageImage.imagesDownloaded++;
                            
                            pageImage.networkTime += loader.getLastDuration();
                            pageImage.bytesReceived += loader.getLastBytesReceived();
                            pageImage.bytesSent += loader.getLastBytesSent();
                            
                            if(connection!=null)
                                connection.merge(loader.getDocumentInfo(ref, debugLocation1));
                        }else
                            pageImage.imagesCached++;

                        fontFragmentFile=new DocumentSource(pathName1, false, false, 0, debugLocation1);
                    
                    }
                } catch (MalformedURLException m) {
                    jiLogManager.handleException(debugLocation1, m);
                } catch (Exception e) {
                    jiLogManager.handleException(debugLocation1, e);
                }
            }else{
                if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                    this.logger.log("Can't construct partial PDF documents from local disc");
                
                fontFragmentFile=null;
            }
            
            return fontFragmentFile;
        }
        
        /**
         * Holds the page location given to the constructor; it is checked with AppUtil.isValidUrl
         * before any URL is built from it.
         */
        public final String getBaseUrl(){
            return baseUrl;
        }
    }
}

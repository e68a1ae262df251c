package viewer.applet;

import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import app.document.DocumentArray;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.DialogUtil;
import app.io.IoHelper;
import ji.res.AppResources;
import ji.res.LanguageBundle;
import ji.res.MessageBundle;
import ji.res.MessageResources;
import ji.res.jiRepository;
import app.util.AppUtil;
import app.util.CacheCleaner;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.OrderedProperties;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActivationListener;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.CodecSettings;
import valritor.util.ProductInfo;
import valritor.util.ScriptStateListener;

public class jiApplet extends jiAppletContainer 
implements SelectionListener, ScriptStateListener, jiTraceParameterProvider
{
    /**
     * If focus is suppressed, run does nothing. Otherwise it prefers the focus target, uses the
     * no-target path when the target is null, and uses default focus when no target is wanted.
     */
    final class FocusTask implements Runnable {
        /**
         * The enclosing applet is captured once so every check in run uses the same instance.
         */
        private final jiApplet applet;
        
        FocusTask() {
            applet = jiApplet.this;
        }

        public void run() {
            if ( isFocusSuppressed( applet ) ) {
                return;
            }
            if ( wantsTargetFocus( applet ) ) {
                if ( getFocusTarget( applet ) != null ) {
                    getFocusTarget( applet ).requestFocus();
                } else {
                    focusWithoutTarget( applet );
                }
            } else {
                focusDefault( applet );
            }
        }
    }

    /**
     * One store is shared by every instance. getFileStore creates it on first use and hands each
     * caller a view for its logName.
     */
    private static IoHelper fileStore;

    private DocumentPanel document = null;

    private String localeName = null;

    private String archiveName = null;

    private String appletName = null;

    private String documentName = null;

    private String productTitle;

    private String archiveUrl = null;
    
    private String fileName = null;
    
    private String[] fileNames = null;
    
    private String fileIndex = null;
    
    private String applicationName = null;
    
    private String[] fileTypes = null;

    private String applicationType = null;

    private String location = null;

    private String pageType = null;

    private String bookmarkSpec = null;

    private String baseDir = null;

    private boolean eventsDisabled = false;

    private String[] argList = null;

    private String companyName = null;

    private String productNameInfo = null;

    private String productUrl = null;

    private String supportEmail = null;

    private DocumentSettings settings = null;

    private String[] commandList = null;

    private boolean fixedSize = false;

    private Dimension appletSize = null;

    /**
     * Static, so it lasts across applet instances in the same VM. A later start after a cache
     * removal stops at the restart prompt instead of running.
     */
    private static boolean restartRequired = false;

    private boolean destroying = false;

    private boolean stopPending = false;

    String logName = null;

    private String[] listUrls;

    private String[] listLabels;

    private String[] booleanAttrValues;

    private String[] fifthIntAttrs;

    private String[] listPaths;

    private String[] listValues;

    private boolean installed = false;
    
    /**
     * Properties are read once per index and stored back in documents, so later calls skip I/O. On
     * a read failure the stored entry holds only "filename", wrapping a FileNotFoundException.
     * Later calls return that entry without retrying or showing the dialog again.
     */
    private OrderedProperties readDocument(DocumentArray documents, int index, boolean removeCache) throws Exception {
        OrderedProperties props = documents.getItem(index);
        if (props == null) {
            String name = documents.getPath(index);
            CodecSettings codec = new CodecSettings();
            if (jiLogManager.isTrace(24)) {
                jiLogManager.logText(logName, "Reading document parameters from: " + name);
            }
            byte[] sB = jiRepository.readBytes(9, name, getDocumentBaseValue(), 3, null, null, logName, codec);
            if (sB == null) {
                // The path shown falls back from the output path to baseDir/name, then to /name.
                // For example, baseDir "/tmp/v" and name "a.txt" give "/tmp/v/a.txt".
                String defaultPath = AppUtil.getOutputPath();
                if (defaultPath == null) {
                    if (baseDir != null) {
                        defaultPath = baseDir+"/"+name;
                    } else {
                        defaultPath = "/"+name;
                    }
                }
                DialogUtil.showMessageDialog(AppResources.forLog(logName),name+"\n ----- "+MessageResources.getMessage(260, logName)+" -----\n"+defaultPath, this, 30, null, null, logName);
				
                props = new OrderedProperties(false);
                props.put("filename", Config.wrapError(new FileNotFoundException(name), name, null, logName));
                documents.setItem(index, props);
            } else {
                    props = AppUtil.parseProperties(sB, logName, DocumentFlags.isSet(logName, DocumentFlags.readyFlag));
                documents.setItem(index, props);
            }
        }
        return props;
    }

    private String[] parseList(String arg) {
        String[] argList = AppUtil.splitToList(arg, (ScriptStateListener) this);
        return argList;
    }

    public void finalize() {
        if (jiLogManager.isTraceFinalize() || jiLogManager.showAppletMethods || jiLogManager.showClose)
            jiLogManager.logText(logName,"finalize ---- applet "+logName+"/" + this);
    }

    /**
     * Exceptions from startViewer stop here. Errors and other Throwables are logged and rethrown.
     */
    private void startApplet() {
        try {
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName,"jiStartAA1");
            startViewer();
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName,"jiStartAA2");
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName,"jiStartAA3");
        } catch (Exception ex) {
        } catch (Throwable ex) {
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName,"jiStartAA4");
            throw ex;
        }
        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
            jiLogManager.logText(logName,"jiStartAA4");
    }
    
    /**
     * The result is kept in installed. If the check throws, the previous value is returned, which
     * is false before any successful check.
     */
    private final boolean isLocalInstallPresent() {
        try {
            installed = CacheCleaner.checkLocalInstall(getCodeBase(), this, logName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return installed;
    }

    private final void removeLocalInstall() {
        try {
            jiLogManager.logText(logName,"Removing local installation...");
            CacheCleaner.removeLocalFiles(getCodeBase(), this, logName);
            jiLogManager.logText(logName,"Removed...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startViewer() {
        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
            jiLogManager.logText(logName,"jiStart");

        // Both flags are cleared at the start. A stop or destroy that arrives during the dialogs
        // below then skips image setup at the check further down.
        destroying = false;
        stopPending = false;
        try {
            if (AppUtil.isNetscape(logName))
                initParameters();
            if (baseDir != null)
                Config.removeDir(baseDir);
            // This message is plain English because the local language files went away with the
            // removed install. The return runs when System.exit throws, for example when the VM
            // refuses to exit.
            if (restartRequired) {
                jiLogManager.logText(logName,"*** User did not restart all browser instances as requested before trying to use viewONE!");
                jiLogManager.logText(logName,"*** Re-promtping user (in English - because local langiage files have been removed)");
                DialogUtil.showMessage("Please restart your browser!", null, logName);
                try {
                    System.exit(0);
                } catch (Exception e1) {
                }
                return;
            }
            // The locale has to be set before any message lookup below.
            MessageResources.setLocale(localeName, logName);
            IoHelper fileStore = getFileStore(baseDir, logName);
            if (isLocalInstallPresent()) {
                // The cached install is removed only when this setting is true. Otherwise it is
                // logged and startup continues with it.
                if (DocumentSettings.getBooleanSetting(DocumentFlags.cacheRemovalFlag, logName)) {
                    if (jiLogManager.isTrace(11)) {
                        jiLogManager.logText(logName,"Local removal required....");
                    }
                    // Company and product names are set in MessageResources before the dialog
                    // texts are built.
                    applyProductInfo();
                    // Messages are loaded before removeLocalInstall because loadMessages reads the
                    // local translation file that the removal deletes.
                    MessageBundle msgBundle = loadMessages();
                    DialogUtil.showMessage(
                        MessageResources.getBundleMessage(684, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(685, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(686, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(687, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(688, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(689, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(690, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(691, logName, msgBundle),
                        null, logName);
                    removeLocalInstall();
                    jiLogManager.logText(logName,"Requesting user restarts browser.");
                    DialogUtil.showMessage(
                        MessageResources.getBundleMessage(692, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(693, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(694, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(695, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(696, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(697, logName, msgBundle),
                        null, logName);
                    // This is set before exiting, so if exit fails and a new instance starts in
                    // this VM, the restart check stops it.
                    restartRequired = true;
                    jiLogManager.logText(logName,"User clicked OK. Ending applet to permit restart.");
                    CacheCleaner.markRestart(getCodeBase(), logName);
                    try {
                        System.exit(0);
                    } catch (Exception e1) {
                    }
                    return;
                } else {
                    jiLogManager.logText(logName,"Unable to remove cached version due to ACMCanRemoveCachedVersion=FALSE");
                    jiLogManager.logText(logName,"Continuing...");
                }
            }
            if (!destroying && !stopPending) {
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                    jiLogManager.logText(logName,"jiStartA");
                }
                if (!fixedSize) {
                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                        jiLogManager.logText(logName,"jiStartB");
                    }
                    // With a known applet size outside Netscape, only the bounds are updated here.
                    // Otherwise the image is initialized directly.
                    if (appletSize != null && !AppUtil.isNetscape(logName)) {
                        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                            jiLogManager.logText(logName,"jiStartD");
                        }
                        updateViewerBounds();
                    } else {
                        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                            jiLogManager.logText(logName,"jiStartC");
                        }
                        initializeImage(false, fileStore, settings);
                    }
                } else {
                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                        jiLogManager.logText(logName,"jiStartE1");
                    }
                    initializeImage(false, fileStore, settings);
                }
            }
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                jiLogManager.logText(logName,"jiStartF");
            }
        } finally {
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                jiLogManager.logText(logName,"jiStartD");
            }
        }
        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
            jiLogManager.logText(logName,"jiStartE2");
        }
    }

    /**
     * The local copy "<baseName>.v1" is tried first. A null result only logs and leaves the bundle
     * empty. Only an exception falls back to downloading from the code base, and that data is
     * packed before loading. The bundle is returned even when nothing loaded.
     */
    private MessageBundle loadMessages() {
        String baseName = MessageResources.getBaseName(logName);
        LanguageBundle msgBundle = new LanguageBundle(logName, "lanMessages");
        String messages = baseName + "." + "v1";
        try {
            byte[] data = CacheCleaner.readLocalBytes(getCodeBase(), messages, this, logName);
            if (data != null) {
                msgBundle.load(null, data, null, false);
            } else {
                jiLogManager.logText(logName,"Local translation " + baseName + " not loaded, using server messages.");
            }
        } catch (Exception ex1) {
            // Fall back to the copy of the translation file on the server
            try {
                URL url = new URL(getCodeBase(), messages);
                byte[] data = downloadBytes(url, false);
                if (data != null) {
                    new CodecSettings();
                    data = valritor.util.StreamCodec.packNamed(data, messages, null, logName);
                    msgBundle.load(null, data, null, false);
                } else {
                    jiLogManager.logText(logName,"Server based, local translation " + baseName
                        + " not loaded, using server messages.");
                }
            } catch (Exception ex2) {
                // The local failure is printed. The server failure is dropped.
                ex1.printStackTrace();
            }
        }
        return msgBundle;
    }
    /**
     * Returns null on any exception. With a known length it reads exactly that many bytes into one
     * array. Without one it collects packets sized by available() and joins them at the end.
     */
    private final byte[] downloadBytes(URL url, boolean force) {
        try {
            byte[] data = null;
            int sizeInBytes = 0;
            int count = -1;
            URLConnection conn = AppUtil.openConnection(url, force, logName);
            sizeInBytes = conn.getContentLength();
            InputStream is = conn.getInputStream();
            boolean unsizedDownload = false;
            // When the server gives no Content-Length and available() is 0, one byte is read to
            // tell an empty body from a slow one. A -1 means the body is empty. Otherwise that
            // byte becomes the first packet. For example, a 3-byte body with no length reads 1
            // byte here, then available() reports 2, and the loop reads those 2, for a total of 3.
            if (sizeInBytes < 0) {
                sizeInBytes = is.available();
                if (sizeInBytes == 0) {
                    count = is.read();
                    if (count == -1)
                        sizeInBytes = 0;
                    else
                        sizeInBytes = is.available();
                }
                unsizedDownload = true;
            }
            int bytesAvailable = sizeInBytes;
            int bytesRead = 0;
            // settings must already be set here. A positive value pauses that many milliseconds
            // before every read in both modes.
            int delay = settings.getValue(DocumentFlags.simulatedDelayKey);
            if (unsizedDownload) {
                Vector dataPackets = new Vector();
                if (count != -1) {
                    byte[] packet = new byte[1];
                    packet[0] = (byte) count;
                    bytesRead++;
                    dataPackets.addElement(packet);
                }
                while (bytesAvailable > 0) {
                    if (delay > 0) {
                        jiLogManager.logText(logName,"> Net: Simulated delay(1) " + delay + " milliseconds: " + url);
                        valritor.util.StartupUtil.delay(delay, 3000, logName);
                    }
                    // The read buffer is reused and only grows. Each read is copied into its own
                    // exact-size packet because the next pass overwrites the buffer.
                    if (data == null || data.length < bytesAvailable)
                        data = new byte[bytesAvailable];
                    count = is.read(data, 0, bytesAvailable);
                    bytesRead += count;
                    if (count > 0) {
                        byte[] dataPacket = new byte[count];
                        System.arraycopy(data, 0, dataPacket, 0, count);
                        dataPackets.addElement(dataPacket);
                        bytesAvailable = is.available();
                    }
                }
                // bytesRead includes the probe byte, so the joined array holds every packet in
                // arrival order.
                data = new byte[bytesRead];
                int start = 0;
                while (dataPackets.size() > 0) {
                    byte[] packet = (byte[]) dataPackets.elementAt(0);
                    System.arraycopy(packet, 0, data, start, packet.length);
                    start += packet.length;
                    dataPackets.removeElementAt(0);
                }
            } else {
                data = new byte[sizeInBytes];
                int bytesLeft = sizeInBytes;
                int offset = 0;
                while (bytesLeft > 0) {
                    if (delay > 0) {
                        jiLogManager.logText(logName,"> Net: Simulated delay(2) " + delay + " milliseconds: " + url);
                        valritor.util.StartupUtil.delay(delay, 3001, logName);
                    }
                    count = is.read(data, offset, bytesLeft);
                    offset += count;
                    bytesLeft -= count;
                }
            }
            is.close();
            return data;
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return null;
        } finally {
        }
    }
    
    /**
     * Exceptions while releasing are ignored, and document keeps its reference.
     */
    private final void closeDocument3() {
        try {
            if (document != null)
                 document.releaseResources();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Each res parameter is read in its own try, so one failure does not skip the rest. The OEM
     * flag is set only when resCompany contains a specific name, compared case-insensitively.
     * Product id and edition default to 0 when they don't parse.
     */
    private final void applyProductInfo() {
        String productTitle = null;
        if (eventsDisabled) {
            String resProductId = null;
            String resEdition = null;
            try {
                companyName = getParameterWithDefault("resCompany", null);
            } catch (Exception ex) {
            }
            try {
                productNameInfo = getParameterWithDefault("resProduct", null);
            } catch (Exception ex) {
            }
            try {
                resProductId = getParameterWithDefault("resProductId", null);
            } catch (Exception ex) {
            }
            try {
                resEdition = getParameterWithDefault("resProductEdition", null);
            } catch (Exception ex) {
            }
            if (companyName != null || productNameInfo != null) {
                if (companyName != null && companyName.toLowerCase().indexOf("filenet") > -1) {
                    settings.setFlag(DocumentFlags.oemFlag, true);
                    if (resProductId != null)
                        settings.setValue(DocumentFlags.productIdKey, AppUtil.parseIntOrDefault(resProductId, 0));
                    if (resEdition != null)
                        settings.setValue(DocumentFlags.editionKey, AppUtil.parseIntOrDefault(resEdition, 0));
                }
            }
        } else {
            delimiterFor(DocumentFlags.oemFlag);
            delimiterFor(DocumentFlags.productIdKey);
            delimiterFor(DocumentFlags.editionKey);
        }
        // With the OEM flag set, ProductInfo values replace whatever came from parameters.
        if (settings.getFlag(DocumentFlags.oemFlag)) {
            companyName = ProductInfo.getCompanyName();
            int productId = settings.getValue(DocumentFlags.productIdKey);
            int edition = settings.getValue(DocumentFlags.editionKey);
            productNameInfo = ProductInfo.getProductName(productId, edition);
            productTitle = ProductInfo.getProductTitle(productId, edition);
            productUrl = ProductInfo.getProductUrl();
            supportEmail = ProductInfo.getSupportEmail();
            MessageResources.enableOverride(true);
        }
        // This setting overrides both the parameter and OEM values because it runs last.
        if (DocumentSettings.getBooleanSetting(DocumentFlags.partnerBrandingFlag, logName)) {
            productNameInfo = "Example Reader";
            companyName = "Example Company";
            productUrl = "http://www.partner.example";
            supportEmail = "help@partner.example";
            MessageResources.enableOverride(true);
        }
        // Only non-null values reach MessageResources, so earlier names stay in place for any that
        // are missing.
        if (companyName != null) {
            MessageResources.setCompanyName(companyName);
        }
        if (productNameInfo != null) {
            MessageResources.setProductName(productNameInfo);
        }
        if (productUrl != null) {
            MessageResources.setProductUrl(productUrl);
        }
        if (supportEmail != null) {
            MessageResources.setSupportEmail(supportEmail);
        }
        // The field changes only on the OEM path. Otherwise the previous title is kept.
        if (productTitle != null) {
            this.productTitle = productTitle;
        }
    }

    /**
     * The first call fixes the license file and basePath. Later calls ignore basePath and only
     * return an instance for logName.
     */
    private synchronized IoHelper getFileStore(String basePath, String logName) {
        if (fileStore == null) {
            fileStore = new IoHelper(AppUtil.getLicenseFileName(logName), basePath, true);
            fileStore.open(logName, (ActivationListener) null, true);
        }
        if (fileStore != null) {
            IoHelper helper = fileStore.instanceFor(logName);
            return helper;
        }
        return null;
    }
}

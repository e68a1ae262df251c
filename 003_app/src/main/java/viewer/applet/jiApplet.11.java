package viewer.applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;

import app.awt.ItemList;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.io.DocumentSettings;
import app.io.DocumentSource;
import app.io.IoHelper;
import ji.res.AppResources;
import ji.res.LanguageBundle;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.Config;
import app.util.TraceSettings;
import app.util.UrlPathUtils;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActivationListener;
import ji.v1event.SelectionListener;

import valritor.io.FileLister;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

/**
 * Applet container that also serves as a standalone program through main(). The public methods
 * below log each call under trace flag 31 when it is on. They act only once the document panel
 * exists.
 */
public class jiApplet extends jiAppletContainer implements SelectionListener, ScriptStateListener, jiTraceParameterProvider {

    private static IoHelper fileStore;

    /** Internal document panel instance */
    private DocumentPanel document = null;

    private String parameterText = null;
    private String optionText = null;
    private String[] parameterValues = null;
    private String settingText = null;
    private String[] settingValues = null;
    private String[] labelValues = null;
    private String statusText = null;
    private String[] extraValues = null;

    Object[] pages = null;
    Object[] itemCache = null;

    private boolean instanceId = false;

    private String[] listTitles;
    private String[] listUrls;
    private String[] listLabels;
    private String[] listNotes;
    private String[] booleanAttrs;
    private String[] booleanAttrValues;
    private String[] fifthIntAttrs;
    private String[] listPaths;
    private String[] listValues;

    private static boolean timingEnabled = false;
    private static int debugLevel = 0;

    /**
   *  Counter used to create a unique instance name
   */
  private static int nameCounter = 1;

    String logName = null;

  /**
   * Focus request that is retried until the applet is initialised. It does nothing once the applet
   * is stopped.
   */
  final class FocusTask implements Runnable {

    private final jiApplet applet;

    FocusTask() {
      applet = jiApplet.this;
    }

    public void run() {

      if (!jiApplet.isStopped(applet)) {
        if (jiApplet.isInitialised(applet)) {
          if (jiApplet.getFocusTarget(applet) != null) {
            jiApplet.getFocusTarget(applet).requestFocus();
          } else {
            jiApplet.requestDefaultFocus(applet);
          }
        } else {
          // Not initialised yet, so this task is queued again rather than giving focus to a
          // component that is not ready.
          jiApplet.scheduleFocus(applet);
        }
      }
    }
  }

    /**
   *  Standalone entry point.
   *
   *    With a rootdir argument every file below that directory is loaded in turn
   *    and the results are reported; otherwise a viewer window is opened.
   */
  public static void main (String args[]) {

    // Get an instance name to use for this process
    
    String instanceName = "-"+"ap"+nameCounter++;

    AppUtil.setParentObject(new Integer(0), instanceName);
    AppUtil.setCurrentInstance(instanceName);
    AppUtil.incrementNesting();
    MessageResources.setBundle(LanguageBundle.getDefault());

    if (timingEnabled) {
        jiLogManager.setTrace(39, true);
        jiLogManager.logTime(instanceName, "Start1");
    }

    try {

        String tempListfile = null;
        String tempLogfile = null;
        String tempRootdir = null;
        String tempResourceDir = null;
        
        if ((args != null) && (args.length > 0)) {
            // The scan starts at index 1 because args[0] is reserved for res= or a file path. Only
            // the first debug= argument counts.
            for (int i=1; i<args.length; i++) {
                String temp = args[i];
                if (temp.startsWith("debug=")) {
                    debugLevel = AppUtil.parseInt(temp.substring(6), 0);
                    break;
                }
            }
        }

      // Step through the input parameters and then assign the values.
        
      if ((args != null) && (args.length > 0)) {

            // Options are matched after lowercasing, so the paths taken from them are lower-case
            // as well.
            String temp = args[0].toLowerCase();
            if (temp.startsWith("res=")) {
                tempResourceDir = temp.substring(4);
            }
            
        // Search mode uses fixed positions: args[1] listfile=, args[2] rootdir=, args[3] logfile=.
        // It needs at least three arguments. A rootdir= in any other position is not recognised.
        if (args.length > 2) {
          String nextArg;
          nextArg = args[1].toLowerCase();
          String temp2 = args[2].toLowerCase();
            if (nextArg.startsWith("listfile=")) {
            tempListfile = nextArg.substring(9);
          }
          if (args.length > 3) {
            nextArg = args[3].toLowerCase();
                if (nextArg.startsWith("logfile=")) {
              tempLogfile = nextArg.substring(8);
            }
          }
                if (temp2.startsWith("rootdir=")) {
            tempRootdir = temp2.substring(8);
                    jiLogManager.logText(instanceName, " ");
                    jiLogManager.logText(instanceName, " - viewONE image search and test -");
                    jiLogManager.logText(instanceName, " ");
            jiLogManager.logText(instanceName, "Using resource directory : "+tempResourceDir);
                    jiLogManager.logText(instanceName, "Using listfile : "+tempListfile);
            jiLogManager.logText(instanceName, "Using rootdir : "+tempRootdir);
            if (tempLogfile != null) {
                        jiLogManager.logText(instanceName, "Using logfile : "+tempLogfile);
                    }
          }
        }
      }

    String srcFile = null;
        
        if (debugLevel == 1) {
            TraceSettings.set(DocumentFlags.DEBUG_LEVEL1_FLAG, true, instanceName);
        } else if (debugLevel == 2) {
            TraceSettings.set(DocumentFlags.DEBUG_LEVEL2_FLAG, true, instanceName);
        }

        if (debugLevel == 1) {}

        // res= must be the first argument. new File(null) throws, and the outer catch then ends
        // main with only a stack trace.
        Config.setResourceBase(new File(tempResourceDir).toURL()); 

        fileStore = new IoHelper(AppUtil.getLicenseFileName(instanceName), null, false);
        fileStore.initialize(instanceName, (ActivationListener)null, true);

            // Make a document viewer with no scripting
        
      DocumentPanel appPanel = createDocumentPanel(false, null, null, fileStore, 
                                            tempResourceDir, null, srcFile, instanceName, false);
        appPanel.setReadOnly(true);
        
        if (debugLevel == 1) {}

      appPanel.setAnnotsVisible(true);

      // Directory search mode: load every file below the root directory and report the results.
      
      if (tempRootdir != null) {

            jiLogManager.logText(instanceName, " ");
            jiLogManager.logText(instanceName, "Starting...");
            
        DocumentSource tempInput = null;
            
        // The log file is deleted first so each run starts empty. A failed delete, such as a
        // missing file, is ignored. A failed open ends the process.
        if (tempLogfile != null) { 
                try {
                    DocumentSource.delete(tempLogfile, instanceName);
                } catch (Exception excY) {
                }
          try {
                tempInput = new DocumentSource(tempLogfile, true, false, 0, false, instanceName);
          } catch (Exception excX) {
           excX.printStackTrace();
           System.exit(0);
          }
        }
            
        FileOutputStream tempOutput = null;
            
        if (tempListfile != null) {
          try {
            // The list file is opened in append mode, so failures from earlier runs stay in it.
            // Its numbering restarts at 1 on every run.
            tempOutput = new FileOutputStream(tempListfile, true);
          } catch (Exception excX) {
           excX.printStackTrace();
           System.exit(0);
          }
        }
        
        int totFiles = 0;
        int totDirs = 0;
        int totFilesFailed = 0;
        int totImagesFailed = 0;
        long totalTime1 = System.currentTimeMillis();
        long totTime1 = 0;
        long totTime2 = 0;
        long totalTime2 = 0;
        int totImages = 0;
            
        // If the toolbars cannot be laid out, no search is done. The summary below is still
        // logged, with all counts at 0.
        if (!(appPanel.layoutToolbars((SelectionListener)null))) {
            
            jiLogManager.logText(instanceName, "Problem starting.");
        
        } else {
            
            jiLogManager.logText(instanceName, "Started OK...");
            jiLogManager.logText(instanceName, " ");

            if (tempInput != null) {
                jiLogManager.logText(instanceName, "Working...");
                logMessage(instanceName, tempInput, "Searching...");
            } else {
                jiLogManager.logText(instanceName, "Searching...");
            }
            // Lines go through logMessage. When a log file is open, the same lines are also sent
            // to jiLogManager.
            logMessage(instanceName, tempInput, " ");
        
          // lfs is used as a queue: the head is removed and subdirectories are appended. The tree
          // is therefore walked breadth-first. Each directory's files are drained from lfs2 before
          // the next directory is taken.
          ItemList lfs = new ItemList("jiApplet3");  // directories still to be scanned
          ItemList lfs2 = new ItemList("jiApplet4"); // files of the current directory
          lfs.add(tempRootdir);

          String pathSep = UrlPathUtils.getSeparator();
                
          totDirs = 1;

          String[] files = null;

          // Load timeout in milliseconds for each file and each page.
          int maxWaitTime = 10000;
          
          String fullName = "";
          
          totalTime1 = System.currentTimeMillis();

          // Process the tree                 
                
            while (lfs.size() > 0) {

                    logMessage(instanceName, tempInput, " ");
                            
                    int dirFiles = 0;
                    int dirFiles2 = 0;
                
                    fullName = (String)lfs.get(0);
                    lfs.remove(0);

                files = FileLister.list(fullName, instanceName);
                if (files != null) {
                    
          for (int j=0; j<files.length; j++) {
                        if (DocumentSource.isDirectory(fullName+pathSep+files[j], instanceName)) {
                                totDirs++;
                dirFiles++;
                lfs.add(fullName+pathSep+files[j]);
                            } else {
                      totFiles++;
                      // Every plain file counts as one file and one image here, including files
                      // skipped by isIgnoredFile below. Skipped files therefore show as OK in the
                      // totals.
                      totImages++;
                                dirFiles2++;
                lfs2.add(fullName+pathSep+files[j]);
              }
            }
                
                    logMessage(instanceName, tempInput, "---Directory--- ");
                    logMessage(instanceName, tempInput, " ");
                    logMessage(instanceName, tempInput, fullName+" : "+dirFiles+" subdirectories");
                    logMessage(instanceName, tempInput, fullName+" : "+dirFiles2+" files");
                    
                  if (tempInput != null) {
                        jiLogManager.logText(instanceName, " ");
                        jiLogManager.logText(instanceName, "---Directory--- ");
                        jiLogManager.logText(instanceName, " ");
                        jiLogManager.logText(instanceName, fullName+" : "+dirFiles+" subdirectories");
                        jiLogManager.logText(instanceName, fullName+" : "+dirFiles2+" files");
                    }

                    logMessage(instanceName, tempInput, " ");
                    
                    int fileTotal = 0;
                    int fileCounter = 0;
                    while (lfs2.size() > 0) {

                        fullName = (String)lfs2.get(0);
                        lfs2.remove(0);

                        if (!AppUtil.isIgnoredFile(fullName)) {

                int loadAttempts = 0;

                long beginTime = System.currentTimeMillis();

                appPanel.openPage(fullName, 1);

                int waitTime = 0;

                            try {
                              // Polls every 100 ms. The loop stops when waitTime reaches 10100,
                              // after 101 polls, or about 10.1 s. An interrupt ends the wait
                              // early, and the load result is then checked as if it had not timed
                              // out.
                              while (!appPanel.isDocumentLoaded()) {
                                  Thread.sleep(100);
                                  waitTime += 100;
                                  if (waitTime > maxWaitTime) {
                                      break;
                                  }
                              }
                            } catch (Exception excY) {
                            }
                        
                            String errorMessage = "failed to load"; 
                            boolean handled2 = false;
                         if (waitTime > maxWaitTime) {
                                handled2 = false;
                                errorMessage = "failed to load";
                            } else {
                                handled2 = appPanel.isLoadSuccessful();
                                errorMessage = DocumentPanel.getVersion();
                    }

                            if (handled2) {

                                totTime1 += System.currentTimeMillis() - beginTime;

                                // Page 1 was loaded by openPage. Pages 2 to N are loaded one at a
                                // time below, and each adds one image to totImages.
                                if (appPanel.getPageCount() > 1) {
                                    logMessage(instanceName, tempInput, 
                                        new Integer(fileTotal+1)+": "+fullName+" ("+appPanel.getPageCount()+" pages)");
                                } else {
                                    logMessage(instanceName, tempInput, 
                                        new Integer(fileTotal+1)+": "+fullName);
                                }

                                if (appPanel.getPageCount() > 1) {
                                    logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": OK Page "+1);
                                    for (int ii=1; ii<appPanel.getPageCount(); ii++) {

                totImages++;
                
                                        beginTime = System.currentTimeMillis();                        
                              appPanel.showPage(ii+1);
                                        waitTime = 0;
                                          // This wait is not inside a try. An interrupt here
                                          // leaves main through the outer catch.
                                          while (!appPanel.isPageLoaded()) {
                                              Thread.sleep(100);
                                              waitTime += 100;
                                              if (waitTime > maxWaitTime) {
                                                  break;
                                              }
                                          }
                                     if (waitTime > maxWaitTime) {
                                            handled2 = false;
                                            errorMessage = "page "+(ii+1)+" failed to load";
                                        } else {
                                            handled2 = appPanel.isLoadSuccessful();
                                            errorMessage = DocumentPanel.getVersion();
            }

            // The first failing page stops the remaining pages, and they are not counted as
            // images. The file counts as one failed file and one failed image. Time already spent
            // on earlier pages stays in totTime1.
            if (!handled2) {
                                            totTime2 += System.currentTimeMillis() - beginTime;
                                            totFilesFailed++;
                                            totImagesFailed++;

                                            logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": FAILED PAGE + "+(ii+1)+" ("+errorMessage+")");
                                            if (tempOutput != null) {
                                                // Each list file line has the form "N: <PAGE p path>
                                                // (message)", where N is the running failure count.
                                                // getBytes() uses the platform default charset.
                                                tempOutput.write((new Integer(totFilesFailed)+": <PAGE "+(ii+1)+" "+fullName+
                                                                          "> ("+errorMessage+")"+"\r\n").getBytes());
                                            }
              break;
            }
                                        
                                        totTime1 += System.currentTimeMillis() - beginTime;
                                        logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": OK Page "+(ii+1)); 
          }

        } else {
          logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": OK");
        }

        } else {
          // Files that time out also end up here, and their time is added to totTime2.
          logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": "+fullName);
                                
                                totTime2 += System.currentTimeMillis() - beginTime;
                                
                                totFilesFailed++;
                                totImagesFailed++;
          logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": FAILED ("+errorMessage+")");
                                if (tempOutput != null) {
                                    tempOutput.write((new Integer(totFilesFailed)+": <"+fullName+
                                                      "> ("+errorMessage+")"+"\r\n").getBytes());
                                }
        }

                            fileTotal++;
                            fileCounter++;
                            // Progress is logged after every tenth loaded file, for example "10 of
                            // 37 processed". The total includes ignored files, so the count may
                            // never reach it.
                            if (fileCounter > 9) {
                fileCounter = 0;
                jiLogManager.logText(instanceName, (new Integer(fileTotal)).toString()+
                    " of "+(new Integer(dirFiles2)).toString()+" processed "+
                    "("+totFilesFailed+" failed so far)");
              }

              // Runs only for files that were not ignored, before the next openPage.
              appPanel.reloadDocument();
            }
          }
                    logMessage(instanceName, tempInput, " ");
        } else {
                    // FileLister returned null, so the directory is reported as empty.
                    logMessage(instanceName, tempInput, fullName+" : "+0+" subdirectories");
                    logMessage(instanceName, tempInput, fullName+" : "+0+" files");
        }
      }
        }
            
            logMessage(instanceName, tempInput, " ");
                
            // Integer division truncates, so 1999 ms is reported as 1 second.
            long timeTaken = (System.currentTimeMillis() - totalTime1)/1000;

            logMessage(instanceName, tempInput, "Complete.");
            logMessage(instanceName, tempInput, " ");
            logMessage(instanceName, tempInput, "Total directories processed : "+totDirs);
            logMessage(instanceName, tempInput, "Total files processed: "+totFiles);
            logMessage(instanceName, tempInput, "Total files OK: "+(totFiles-totFilesFailed));
            logMessage(instanceName, tempInput, "Total images processed: "+totImages);
            logMessage(instanceName, tempInput, "Total images OK: "+(totImages-totImagesFailed));
            logMessage(instanceName, tempInput, "Total files failed: "+totFilesFailed);
            logMessage(instanceName, tempInput, "Total images failed: "+totImagesFailed);
            logMessage(instanceName, tempInput, "Total time taken : "+timeTaken+" seconds");
            logMessage(instanceName, tempInput, "Total time processing OK images: "+(totTime1/1000)+" seconds");
            logMessage(instanceName, tempInput, "Total time processing failed images: "+(totTime2/1000)+" seconds");
            // Both averages are guarded against division by zero. Milliseconds are divided by the
            // image count as longs before scaling. For example, 2500 ms over 2 images gives 1250,
            // reported as 1.25 seconds.
            if ((totImages - totImagesFailed) > 0) {
                logMessage(instanceName, tempInput, "Average time per OK image: "+((totTime1/(totImages - totImagesFailed))/1000.0)+" seconds");
            }
            if (totImagesFailed > 0) {
                logMessage(instanceName, tempInput, "Average time per failed image: "+((totTime2/totImagesFailed)/1000.0)+" seconds");
            }
            
            if (tempInput != null) {
                jiLogManager.logText(instanceName, "Complete.");
                jiLogManager.logText(instanceName, " ");
        jiLogManager.logText(instanceName, "Total directories processed : "+totDirs);
        jiLogManager.logText(instanceName, "Total files processed: "+totFiles);
                jiLogManager.logText(instanceName, "Total files OK: "+(totFiles-totFilesFailed));
        jiLogManager.logText(instanceName, "Total images processed: "+totImages);
                jiLogManager.logText(instanceName, "Total images OK: "+(totImages-totImagesFailed));
        jiLogManager.logText(instanceName, "Total files failed: "+totFilesFailed);
        jiLogManager.logText(instanceName, "Total images failed: "+totImagesFailed);
                jiLogManager.logText(instanceName, "Total time taken : "+timeTaken+" seconds");
                jiLogManager.logText(instanceName, "Total time processing OK images: "+(totTime1/1000)+" seconds");
                jiLogManager.logText(instanceName, "Total time processing failed images: "+(totTime2/1000)+" seconds");
                if ((totImages - totImagesFailed) > 0) {
                    jiLogManager.logText(instanceName, "Average time per OK image: "+((totTime1/(totImages - totImagesFailed))/1000.0)+" seconds");
                }
                if (totImagesFailed > 0) {
                    jiLogManager.logText(instanceName, "Average time per failed image: "+((totTime2/totImagesFailed)/1000.0)+" seconds");
                }
            }

        jiLogManager.logText(instanceName, " ");
          
        try {
          if (tempInput != null) {
            tempInput.close();
          }
        } catch (Exception excY) {
        }

        try {
          if (tempOutput != null) {
            tempOutput.close();
          }
        } catch (Exception excY) {
        }

            try {
                appPanel.setStopping(true);
                appPanel.releaseResources();
                appPanel = null;
            } catch (Exception excY) {
            }

        // Search mode always ends the process here and never opens the window.
        System.exit(0);
      }
      
        // Get the application title and set the window default properties
        
        String title = AppResources.getTitle(instanceName);
        MainFrame frame = new MainFrame(title, appPanel, instanceName);

            final int mFrameOffset = -20;

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      frame.getMainPanel().setLayout(new BorderLayout());
      appPanel.setModified(true, true, false);

            // Bounds stored by DocumentSettings are used when present. Otherwise the centred
            // default is built below.
            Rectangle previousFrameSize = new DocumentSettings(instanceName).getFrameBounds();

            if (previousFrameSize == null) {
                // Default bounds are half the screen, centred, then raised by 20 px. For a
                // 1920x1080 screen this gives x 480, y 250, width 960, height 540.
                previousFrameSize = new Rectangle((screenSize.width-(screenSize.width/2))/2,
                    (screenSize.height-(screenSize.height/2))/2 + mFrameOffset,
                    screenSize.width/2,screenSize.height/2);
          frame.setBounds(previousFrameSize.x, previousFrameSize.y, previousFrameSize.width, previousFrameSize.height);
      
        } else {
                frame.setBounds(previousFrameSize.x, previousFrameSize.y, previousFrameSize.width, previousFrameSize.height);
            }

      frame.getMainPanel().add(appPanel, "Center");
            
        appPanel.setMagnify(true);
        appPanel.setZoom100(true);
        appPanel.setFrameMode(true);

        appPanel.setFlag(DocumentFlags.STANDALONE_FLAG, true);

      AppUtil.setSessionFlag(true);

      if (appPanel != null) {
        appPanel.setReady(true);
      }
        
        appPanel.layoutToolbars((SelectionListener)null);

            appPanel.prepareDisplay();

            frame.setVisible(true);
            
        if (appPanel.isStarted()) {

            if (appPanel.isTitleMessageEnabled()) {
        frame.setTitle(title+" - "+MessageResources.getMessage(81, instanceName));
      }

            // Open the file given on the command line
            
        if ((args != null) && (args.length > 0)) {

                // If res= is the first argument, the file comes from the first later file=
                // argument. Otherwise args[0] itself is opened as the path.
                if (args[0].startsWith("res=")) {
                    for (int i=1; i<args.length; i++) {
                        String temp = args[i];
                        if (temp.startsWith("file=")) {
                            appPanel.openPage(temp.substring(5), 1);
                            break;
                        }
                    }
          } else {
              appPanel.openPage(args[0], 1);
            }
        }

            // Level 1 runs a test setup. Level 2 enables trace 5 and opens one fixed local
            // address. Level 5 enables trace 30 before the normal start. Only levels 1 and 2 set
            // the debug trace flags earlier.
            if (debugLevel == 1) {
          
                String[] searchpaths1 = {
                    "image:v1t.bmp",
                    "image:v1.bmp",
                    "image:v1tmono.bmp",
                    "image:manualp1.jpg",
                    "some text1<n>line2",
                    "image:http://docserver.example/SampleDemo/docs/filenet/signature1.tif",
                    "image:http://docserver.example/SampleDemo/docs/filenet/sig.tif",
                    "image:http://docs.lab.example/sampleuser/docs/mixed/signature.tif",
                    "image:http://docs.lab.example/sampleuser/docs/mixed/specimen.tif"
                };

                 String[] watermarks1 = {
                    "<Watermark - 4 bit trans><white>",
                    "<ViewONE Watermark><white>",
                    "<ViewONE Watermark - 1 bit trans><white>"
                };

              appPanel.setIdentifier("test");
              TraceSettings.set(DocumentFlags.TEST_FLAG, true, instanceName);
                    TraceSettings.set(DocumentFlags.SECOND_TEST_FLAG, true, instanceName);
                DocumentPanel testPanel = appPanel;
                    appPanel.setStartPage(1);
              appPanel.openPage("D:/tmp1/test1.docx", 1);
                    // The default view is shown only if the test document did not open.
                    if (appPanel.getCurrentDocument() == null) {
                        if (appPanel != null) { appPanel.setReady(true); }
                        appPanel.showDefaultView();
                        appPanel.startViewer();
            }

        } else if (debugLevel == 2) {

            jiLogManager.setTrace(5, true);
                appPanel.setModified(true, true, false);

          appPanel.openPage("http://localhost:8080/burner/burner?file=pdf.pdf", 1);

        } else if (debugLevel == 5) {

            jiLogManager.setTrace(30, true);

            if (appPanel != null) { appPanel.setReady(true); }
            appPanel.showDefaultView();
            appPanel.startViewer();
        
          } else {

            if (appPanel != null) { appPanel.setReady(true); }
            appPanel.showDefaultView();
            appPanel.startViewer();
        }
      } else {
        // Start failure: the frame is hidden and disposed, the panel's start error is logged, and
        // the process exits with status 0.
        frame.setVisible(false);
            try {
                frame.removeNotify();
                frame.dispose();
            } catch (Exception excY) {
			}
        jiLogManager.logText(instanceName, "Start error: "+appPanel.getStartError());
        System.exit(0);
      }
    } catch (Exception exc) {
    exc.printStackTrace();
    }
  }

    /**
     * Reports whether the Microsoft JVM is in use.
     * 
     * @return true if the Microsoft JVM is in use.
     */
    public boolean isMSJVM() {
        if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, instanceId+">JS: isMSJVM()"); }
        // The answer comes directly from AppUtil.isJvmCheckEnabled().
        return AppUtil.isJvmCheckEnabled();
    }

    /**
     * Sets document print auto-rotate status to the given value.
     * 
     * @param b - auto-rotate status to set.
     */
    public void setPrintAutoRotate(boolean b) {
        if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, instanceId+">JS: setPrintAutoRotate("+b+")"); }
        // Ignored until the document panel exists.
        if (document != null) { document.setPrintAutoRotate(b); }
    }

  /**
   * Sets print operation job name to the given name.
   * 
   * @param i - print job name to set.
   */
  public void setPrintJobName(String i) {
    if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, instanceId+">JS: setPrintJobName("+i+")"); }
    // Ignored until the document panel exists.
    if (document != null) { document.setPrintJobName(i); }
  }

    /**
   * Reports applet information.
   * <p>
   * Currently this only reports the version information.
   * </p>
   * 
   * @return The current version.
   */
  public String getAppletInfo() {
            
            if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, instanceId+">JS: getAppletInfo()"); }

    return getVersion();
  }

  /**
   * Reports parameter information.
   * Currently this is null.
   */
  public String[][] getParameterInfo() {
    return (String[][])null;
  }

    /**
   * Waits for annotation changes to be saved.
   */
  public void waitForAnnotationSave() {
            
            if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, instanceId+">JS: waitForAnnotationSave()"); }
    // Nothing is waited for unless isReady7() holds.
    if (isReady7()) { document.waitForSave(); }
  }

  /**
   * Closes the currently open document.
   */
  public void closeDocument() {
    if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, instanceId+">JS: closeDocument()"); }
    closeDocumentInternal(true);
  }

  /**
   * Shared by closeDocument() and internal callers. wantVisuals selects a full reloadDocument() or
   * the lighter refreshLight(). Nothing happens unless isReady7() holds.
   */
  private void closeDocumentInternal(boolean wantVisuals) {
    if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, instanceId+" closeDocument() internal"); }
    if (isReady7()) {
      // Cached page and item data are dropped before the reload, so nothing from the closed
      // document is reused.
      pages=null;
      itemCache=null;
      if (wantVisuals) {
        document.reloadDocument();
      } else {
        document.refreshLight();
      }
      // Returns only after pending saves have finished, so callers see the document fully closed.
      document.waitForSave();
    }
  }
}

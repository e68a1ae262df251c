/*
 * Starts external programs and helps drain their output. startProcess runs a command either
 * through the Windows command interpreter, as one quoted command line, or directly, after
 * makeExecutable has tried to set the execute bit on the program file. makeExecutable itself runs
 * chmod through startProcess, reads its stdout and stderr on two ErrorLineReader threads, waits
 * for it, and logs either success or the last error lines with the exit code. The nested thread
 * classes read a stream line by line under their own lock. OutputCollector keeps all text,
 * LastLineReader returns the final line, and ErrorLineReader keeps the last two non-blank lines
 * and forwards each to a logger.
 */
package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

public class ProcessUtil {
   /**
    * quoted runs parallel to command; entries beyond its length are left unquoted. A null rootDir
    * runs in the current working directory, and the caller must drain the returned process's
    * streams.
    */
   public static Process startProcess(String[] command, boolean[] quoted, String rootDir, String source, jiLogger logger) throws IOException {
      Process p = null;
      // on Windows the command may be run through the command interpreter
      if (Platform.isWindows() && Platform.isShellRequired(source)) {
         String[] shellCommand = new String[3];
         // command.com on Windows 95 and 98, cmd.exe on other Windows versions.
         if (!Platform.isWindows95() && !Platform.isWindows98()) {
            shellCommand[0] = "cmd.exe";
         } else {
            shellCommand[0] = "command.com";
         }

         shellCommand[1] = "/c";
         StringBuffer buf = new StringBuffer();

         // Joins the command into one line. Example: {C:\a b\x.exe, -v} with quoted {true, false}
         // builds "C:\a b\x.exe" -v.
         for(int i = 0; i < command.length; ++i) {
            if (buf.length() > 0) {
               buf.append(" ");
            }

            if (quoted.length > i && quoted[i]) {
               buf.append('"');
            }

            buf.append(command[i]);
            if (quoted.length > i && quoted[i]) {
               buf.append('"');
            }
         }

         // The whole line is wrapped in one more pair of quotes and passed as a single argument
         // after /c, giving ""C:\a b\x.exe" -v" for the example above.
         shellCommand[2] = new StringBuffer().append("\"").append(buf.toString()).append("\"").toString();
         if (rootDir != null) {
            p = Runtime.getRuntime().exec(shellCommand, (String[])null, new File(rootDir));
         } else {
            p = Runtime.getRuntime().exec(shellCommand);
         }
      } else {
         // The direct path sends the array without a shell, so quoted is ignored here and each
         // element reaches the program as its own argument.
         makeExecutable(new File(command[0]), source, logger);
         if (rootDir != null) {
            p = Runtime.getRuntime().exec(command, (String[])null, new File(rootDir));
         } else {
            p = Runtime.getRuntime().exec(command);
         }
      }

      return p;
   }

   /**
    * Does nothing when the file is absent, and on Windows it only logs. chmod failures are logged
    * rather than thrown.
    */
   public static void makeExecutable(File file, String source, jiLogger logger) {
      if (file.exists()) {
         logger.log("Make file executable: " + file);
         if (!Platform.isWindows()) {
            try {
               // The quoted flags matter only if chmod is sent through the shell path of
               // startProcess.
               String[] chmodCommand = new String[]{"chmod", "+x", file.getAbsolutePath()};
               Process p = startProcess(chmodCommand, new boolean[]{false, false, true}, (String)null, source, logger);
               // Both stdout and stderr are drained on their own threads, so chmod cannot stall on
               // a full pipe while waitFor blocks.
               ProcessUtil.ErrorLineReader errorReader = new ProcessUtil.ErrorLineReader(p.getErrorStream(), source, logger);
               ProcessUtil.ErrorLineReader outputReader = new ProcessUtil.ErrorLineReader(p.getInputStream(), source, logger);
               errorReader.start();
               outputReader.start();
               p.getOutputStream().close();
               int exitcode = p.waitFor();
               // Joining after waitFor lets the readers finish collecting before getLastLines is
               // read.
               errorReader.join();
               outputReader.join();
               // The message comes from stderr's last lines, else stdout's, else a fallback naming
               // the path, and is logged with the exit code, e.g. "..., exitcode: 1".
               if (exitcode != 0) {
                  String lastMessage = errorReader.getLastLines();
                  if (StringUtil.isBlank(lastMessage)) {
                     lastMessage = outputReader.getLastLines();
                  }

                  if (StringUtil.isBlank(lastMessage)) {
                     lastMessage = new StringBuffer().append("Error: chmod +x ").append(chmodCommand[2]).toString();
                  }

                  jiLogManager.logText(source, new StringBuffer().append(lastMessage).append(", exitcode: ").append(exitcode).toString());
               } else {
                  logger.log(new StringBuffer().append("Changed execution flag on ").append(chmodCommand[2]).toString());
               }
            } catch (Throwable e) {
               String msg = e.getMessage();
               if (msg == null) {
                  msg = e.toString();
               }

               jiLogManager.logText(source, msg);
               logger.log(null, e);
            }
         } else {
            logger.log("Windows Systems do not need to make program/libs executable");
         }

      }
   }

   /**
    * Joins with single spaces and no quoting, so an empty array gives "". Because a space is added
    * only after non-empty text, {"", "a"} gives "a".
    */
   public static final String joinArguments(String[] args) {
      StringBuffer buf = new StringBuffer();

      for(int i = 0; i < args.length; ++i) {
         if (buf.length() > 0) {
            buf.append(" ");
         }

         buf.append(args[i]);
      }

      return buf.toString();
   }

   public static class LastLineReader extends ProcessUtil.OutputCollector {
      public LastLineReader(InputStream stream, String source) {
         super(stream, source);
      }

      public synchronized String readLastLine() {
         String output = this.getOutput();
         if (!StringUtil.isBlank(output)) {
            // Searches for '\n', the separator run() puts between lines. For example, "a\nb" gives
            // "b", and output with a single line comes back whole.
            int index = output.lastIndexOf(10);
            if (index != -1) {
               return output.substring(index + 1);
            }
         }

         return output;
      }
   }

   public static class OutputCollector extends Thread {
      String source;
      InputStream stream;
      /**
       * Lines joined with "\n", with no trailing newline.
       */
      StringBuffer output = new StringBuffer();

      public OutputCollector(InputStream stream, String source) {
         this.stream = stream;
         this.source = source;
      }

      public void run() {
         try {
            InputStreamReader isr = new InputStreamReader(this.stream);
            BufferedReader br = new BufferedReader(isr);

            String line;
            // Once run has entered this block it holds the lock for the whole read loop, so
            // getOutput or readLastLine called from another thread waits until the stream ends or
            // fails.
            synchronized(this) {
               while((line = br.readLine()) != null) {
                  if (this.output.length() > 0) {
                     this.output.append("\n");
                  }

                  this.output.append(line);
               }
            }
         } catch (IOException e) {
            // A read error ends collection and keeps what was already gathered.
            jiLogManager.logTraceStackTrace(this.source, e);
         }

      }

      public final synchronized String getOutput() {
         return this.output.toString();
      }
   }

   public static class ErrorLineReader extends Thread {
      String source;
      InputStream stream;
      /**
       * Latest non-blank line; previousLine holds the one before it.
       */
      String lastLine;
      String previousLine;
      jiLogger logger;

      public ErrorLineReader(InputStream stream, String source, jiLogger logger) {
         this.stream = stream;
         this.source = source;
         this.logger = logger;
      }

      public void run() {
         try {
            InputStreamReader isr = new InputStreamReader(this.stream);
            BufferedReader br = new BufferedReader(isr);

            String line;
            // Holds the lock for the whole read loop, so getLastLines called from another thread
            // waits until the stream ends or fails.
            synchronized(this) {
               while((line = br.readLine()) != null) {
                  // Blank lines are skipped, so they neither displace the kept lines nor reach the
                  // logger.
                  if (!StringUtil.isBlank(line)) {
                     this.previousLine = this.lastLine;
                     this.lastLine = line;
                     if (this.logger != null) {
                        this.logger.log(line);
                     }
                  }
               }
            }
         } catch (IOException e) {
            jiLogManager.logTraceStackTrace(this.source, e);
         } finally {
            // The stream is closed whether reading finished or failed.
            try {
               this.stream.close();
            } catch (IOException e) {
               jiLogManager.logTraceStackTrace(this.source, e);
            }
         }

      }

      /**
       * Gives the last two non-blank lines joined by "\n", the single line when only one was read,
       * or null when none was.
       */
      public final synchronized String getLastLines() {
         if (this.previousLine != null) {
            StringBuffer buf = new StringBuffer();
            buf.append(this.previousLine);
            buf.append("\n");
            buf.append(this.lastLine);
            return buf.toString();
         } else {
            return this.lastLine;
         }
      }
   }
}

/*
 * Runs command text through a child shell process, either plain sh or a privileged binary chosen
 * by which files exist on the system image. Each runner starts one process and writes the command
 * lines plus a closing "exit" to its stdin. It then reads the output streams to their end and
 * waits for the exit status, where 0 counts as success. runCommandForResult returns the captured
 * stdout and stderr in a CommandResult, while the two runCommand overloads return only a boolean.
 * No state is shared between calls, and every call starts a fresh process.
 */
package com.obvitix.updater.utils;

import com.obvitix.updater.patch.utils.FileUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class RootUtils {

    private static final String TAG = RootUtils.class.getSimpleName();

    private static final String CONFIG_FOTA_BINARY = "lewa_fota_service";
    public static final String CONFIG_SU_BINARY = "su0";
    public static final String CONFIG_SH_BINARY = "sh";

    private static final String FOTA_BINARY_PATH = "/system/bin/" + CONFIG_FOTA_BINARY;
    private static final String SU0_BINARY_PATH = "/system/bin/" + CONFIG_SU_BINARY;
    private static final String SU0_SBINARY_PATH = "/system/xbin/" + CONFIG_SU_BINARY;

    /**
     * Checks in a fixed order: the first binary wins if present, otherwise su0 from either system
     * directory, with sh as the fallback. Root mode on a device with none of them therefore runs
     * an unprivileged shell. Only the bare name is returned, so exec resolves it through the
     * search path rather than the checked absolute paths.
     */
    private static String getRootName() {
        File fota = new File(FOTA_BINARY_PATH);
        File lewa_su = new File(SU0_BINARY_PATH);
        File lewa_ssu = new File(SU0_SBINARY_PATH);
        if (fota.exists()) {
            return CONFIG_FOTA_BINARY;
        } else if (lewa_su.exists() || lewa_ssu.exists()) {
            return CONFIG_SU_BINARY;
        } else
            return CONFIG_SH_BINARY;
    }

    /**
     * Holds one run's outcome; the defaults (empty strings, false) stand for any field the run
     * never reached.
     */
    public static class CommandResult {
        
        public String result = "";
        public String error = "";
        public boolean success = false;
        
        @Override
        public String toString() {
            return "result:" + result + " error:" + error + " success:"+success;
        }
    }
    
    /**
     * result holds the full stdout and error the full stderr. If starting, writing or waiting
     * throws, error holds the exception message instead and success stays false.
     */
    public static CommandResult runCommandForResult ( String cmd, boolean rootmode ) {
        DataOutputStream os = null;
        CommandResult ret = new CommandResult();

        try {
            Process process = Runtime.getRuntime().exec( rootmode ? getRootName() : CONFIG_SH_BINARY );
            // stderr is read on a thread of its own while stdout is read here, so no pipe fills up.
            FutureTask<String> err = new FutureTask<String>(new Callable<String>() {
                public String call() {
                    return FileUtils.inputStreamToString(process.getErrorStream(), "UTF-8");
                }
            });
            new Thread(err).start();
            os = new DataOutputStream(process.getOutputStream());
            // The trailing "exit" makes the shell end after the command, which lets the stdout
            // read below reach end of stream; without it that read would block.
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            
            // Returns only once the shell closes stdout, that is after it has ended, so waitFor
            // below does not wait long.
            ret.result = FileUtils.inputStreamToString(process.getInputStream(), "UTF-8");
            // Blocks until the stderr thread has drained its stream.
            ret.error = err.get();
            ret.success = (process.waitFor() == 0) ? true : false;
        } catch (Exception e) {
            ret.result = "";
            ret.error = e.getMessage();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * 执行命令
     */
    public static boolean runCommand(String cmd,boolean rootmode) {
        // Any exception yields false. The shell's stderr joins its stdout, which is read to its end
        // and dropped.
        boolean success = false;
        DataOutputStream os = null;
        try {
            Process process = new ProcessBuilder(rootmode ? getRootName() : CONFIG_SH_BINARY).redirectErrorStream(true).start();
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            // Draining the merged output before waitFor keeps the shell from stalling on a full
            // pipe.
            FileUtils.inputStreamToString(process.getInputStream(), "UTF-8");
            success = (process.waitFor() == 0) ? true : false;
        } catch (Exception e) {
            return success;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }
    
    /**
     * 执行命令
     */
    public static boolean runCommand(String[] commands,boolean rootmode) {

        // All commands run in one shell session in array order, so a cd or variable set earlier
        // carries into later lines. The final "exit" has no argument, so the status is that of the
        // last command run. stderr, read on a thread of its own while stdout is read and dropped, is
        // logged only when that status is not 0.
        DataOutputStream os = null;
        try {
            Process process = Runtime.getRuntime().exec(rootmode ? getRootName() : CONFIG_SH_BINARY);
            FutureTask<String> stderr = new FutureTask<String>(new Callable<String>() {
                public String call() {
                    return FileUtils.inputStreamToString(process.getErrorStream(), "UTF-8");
                }
            });
            new Thread(stderr).start();
            os = new DataOutputStream(process.getOutputStream());
            for (String iCmd : commands) {
                os.writeBytes(iCmd + "\n");
                // Each line is flushed as it is written, so the shell can start on early lines
                // before the whole array is sent.
                os.flush();
            }
            os.writeBytes("exit\n");
            os.flush();
            FileUtils.inputStreamToString(process.getInputStream(), "UTF-8");
            boolean success = (process.waitFor() == 0) ? true : false;
            if(!success){
                // Blocks until the stderr thread reaches end of stream; on success the collected
                // text is never read.
                String err = stderr.get();
                Log.e(TAG, err);
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

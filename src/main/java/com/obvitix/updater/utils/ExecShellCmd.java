/*
 * Runs one command line as a child process and reports whether it exited with status 0.
 */
package com.obvitix.updater.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ExecShellCmd {
    public static boolean execShell(String shellCmd){
        
        Process process = null;
        BufferedReader reader = null;
        boolean success = false;
        try {
            // Runtime.exec splits the string on whitespace and runs it without a shell, so pipes,
            // redirects and quoting are not interpreted.
            process = Runtime.getRuntime().exec(shellCmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            char[] buffer = new char[1024];
            StringBuilder output = new StringBuilder();

            // Standard output is drained to the end before waiting, so a process with a lot of
            // output cannot stall on a full pipe. IO failures and interrupts are rethrown
            // unchecked.
            for (;;) {
                int read = reader.read(buffer);
                if (read == -1) {
                    break;
                }
                output.append(buffer, 0, read);
            }
            success = process.waitFor() == 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return success;
    }
}

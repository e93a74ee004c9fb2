package org.ow2.petals.tools.webadmin.datacollector;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Free ports, the ESB stand-in, and waiting for what other threads do.
 */
public final class TestSupport
{

    /**
     * The ESB container stand-in, run in its own process as the README starts it.
     */
    public static final class StandIn
    {
        private final Process process;

        private final Writer input;

        public StandIn(String... args) throws IOException
        {
            List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin",
                    "java").toString(), "-cp", System.getProperty("java.class.path"), "esb.ContainerStandIn"));
            command.addAll(Arrays.asList(args));
            this.process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            this.input = new OutputStreamWriter(this.process.getOutputStream());
            // its ready line
            new BufferedReader(new InputStreamReader(this.process.getInputStream())).readLine();
        }

        /**
         * Types an exchange line into the stand-in.
         */
        public void exchange(String line) throws IOException
        {
            this.input.write(line + "\n");
            this.input.flush();
        }

        public void stop() throws InterruptedException
        {
            this.process.destroy();
            this.process.waitFor();
        }
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    private TestSupport()
    {
    }

    public static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Fails unless the condition holds within 15 seconds; an exception counts as not holding yet.
     */
    public static void waitFor(String what, Condition condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            try
            {
                if (condition.holds())
                {
                    return;
                }
            }
            catch (Exception e)
            {
                // not yet
            }
            Thread.sleep(50);
        }
        assertTrue("Timed out waiting for " + what, false);
    }
}

package com.torrazo.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

/**
 * Runs a program and keeps what it prints. Both streams are drained while it runs.
 */
public class Launcher
{
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();

    private Launcher()
    {
    }

    /**
     * Run the command in the working directory and wait for it to end. A program that can't be started is
     * reported on its standard error.
     */
    public static Launcher createAndRunCommand(String[] command, File workingDirectory)
    {
        Launcher launcher = new Launcher();
        try {
            Process process = new ProcessBuilder(command).directory(workingDirectory).start();
            process.getOutputStream().close();
            Thread errReader = new Thread(() -> drain(process.getErrorStream(), launcher.stderr));
            errReader.start();
            drain(process.getInputStream(), launcher.stdout);
            errReader.join();
            process.waitFor();
        } catch (IOException e) {
            launcher.stderr.writeBytes(("Error: " + e.getMessage() + "\n").getBytes(Charset.defaultCharset()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return launcher;
    }

    private static void drain(InputStream in, ByteArrayOutputStream out)
    {
        try (in) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return What the program wrote to its standard output
     */
    public String read()
    {
        return stdout.toString(Charset.defaultCharset());
    }

    /**
     * @return What the program wrote to its standard error
     */
    public String readStdErr()
    {
        return stderr.toString(Charset.defaultCharset());
    }
}

package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A new folder in the system's temp folder, removed when the JVM exits unless told otherwise.
 */
public class AltTempDir
{
    private final File dir;
    private volatile boolean deleteAutomatically = true;

    public AltTempDir(String prefix)
    {
        try {
            dir = Files.createTempDirectory(prefix).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (this.deleteAutomatically) {
                delete();
            }
        }));
    }

    public void setDeleteAutomatically(boolean deleteAutomatically)
    {
        this.deleteAutomatically = deleteAutomatically;
    }

    public File getDir()
    {
        return dir;
    }

    /**
     * Remove the folder with its contents.
     *
     * @return True when it is gone
     */
    public boolean delete()
    {
        if (!dir.exists()) {
            return true;
        }
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException | UncheckedIOException e) {
            return false;
        }
        return !dir.exists();
    }
}

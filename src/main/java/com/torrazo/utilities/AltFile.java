package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File helpers. "Good" slashes are forward slashes.
 */
public final class AltFile
{
    private AltFile()
    {
    }

    public static String goodSlash(String path)
    {
        return path.replace('\\', '/');
    }

    /**
     * @return The path with the platform's separators
     */
    public static String localSlash(String path)
    {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * @return The absolute path of the file, with good slashes
     */
    public static String getAbsolutePath(File file)
    {
        return goodSlash(file.getAbsolutePath());
    }

    public static String getAbsolutePath(String path)
    {
        return getAbsolutePath(new File(path));
    }

    public static String ensureTrailingSlash(String path)
    {
        return path.endsWith("/") || path.endsWith(File.separator) ? path : path + "/";
    }

    /**
     * Make the folder part of the path: everything up to its last slash.
     *
     * @return True when that folder exists
     */
    public static boolean ensureDirectory(String path)
    {
        String good = goodSlash(path);
        File dir = new File(good.substring(0, good.lastIndexOf('/') + 1));
        dir.mkdirs();
        return dir.isDirectory();
    }

    /**
     * Copy a file into a folder, keeping its name.
     *
     * @return True on success
     */
    public static boolean copyFile(String from, String toFolder)
    {
        try {
            Path source = Paths.get(from);
            Files.copy(source, Paths.get(toFolder, source.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * @return The last part of the path
     */
    public static String getName(String path)
    {
        String good = goodSlash(path);
        return good.substring(good.lastIndexOf('/') + 1);
    }

    /**
     * @return The name without its last extension
     */
    public static String getBaseName(String name)
    {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static boolean isExistingFile(String path)
    {
        return path != null && new File(path).isFile();
    }

    /**
     * @return True when the text was written
     */
    public static boolean writeFile(String path, String text)
    {
        try {
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return The first nBytes of the file as text, "" when it can't be read
     */
    public static String readFile(String path, int nBytes)
    {
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            return new String(in.readNBytes(nBytes), StandardCharsets.ISO_8859_1);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}

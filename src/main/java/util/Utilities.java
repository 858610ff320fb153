package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File checks, CSV reading and runtime formatting shared by the user stories.
 */
public class Utilities
{
    private static final Logger logger = LogManager.getLogger(Utilities.class.getName());

    private Utilities()
    {
    }

    /**
     * Reads a CSV file into one list of values for each non-blank line, kept in file order.
     */
    public static Set<List<String>> getCsvList(String fname) throws IOException
    {
        Set<List<String>> set = new LinkedHashSet<>();
        for (String line : Files.readAllLines(Paths.get(fname)))
        {
            if (!line.isBlank())
                set.add(Arrays.asList(line.split(",")));
        }
        return set;
    }

    /**
     * Formats milliseconds as hh:mm:ss.SSS.
     */
    public static String formatRuntime(long millis)
    {
        return String.format("%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60,
                millis / 1000 % 60, millis % 1000);
    }

    public static void checkForDir(String path, boolean terminate)
    {
        check(new File(path).isDirectory(), "Directory not found: " + path, terminate);
    }

    public static void checkForFile(String path, boolean terminate)
    {
        check(new File(path).isFile(), "File not found: " + path, terminate);
    }

    private static void check(boolean found, String message, boolean terminate)
    {
        if (!found)
        {
            logger.error(message);
            if (terminate)
                System.exit(1);
        }
    }
}

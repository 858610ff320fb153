package io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the properties of the run. Loaded once from the file given on the command line and read
 * by every class through the static getters.
 */
public class PropertiesManager
{
    private static final Logger logger = LogManager.getLogger(PropertiesManager.class.getName());
    private static Properties properties = new Properties();
    private static boolean terminateOnMissingKey = false;

    private PropertiesManager()
    {
    }

    /**
     * When set, asking for a key that the properties file lacks ends the program.
     */
    public static void setTerminateOnMissingKey(boolean terminate)
    {
        terminateOnMissingKey = terminate;
    }

    public static void loadProperties(String fname)
    {
        properties = new Properties();
        try (InputStream is = new FileInputStream(fname))
        {
            properties.load(is);
        }
        catch (IOException e)
        {
            logger.error("Unable to read the properties file: " + fname + " - " + e);
        }
    }

    /**
     * Returns the value of the key, or null when the key is missing and the program is not set to
     * terminate on a missing key.
     */
    public static String getProperty(String key)
    {
        String value = properties.getProperty(key);
        if (value == null && terminateOnMissingKey)
        {
            logger.error("The key " + key + " is missing from the properties file");
            System.exit(1);
        }
        return value;
    }
}

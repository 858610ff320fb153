/*
 * Both methods wrap an object stream around a gzip stream around a file stream, so a file can be
 * read here only if it was written with the same chain; setLastModDate lets a caller stamp such a
 * file with a chosen date.
 */
package io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes and reads serialized objects as gzip files, such as the offset caches of
 * JsonObjectMapper.
 */
public class ReadWriteObjects
{
    private static final Logger logger = LogManager.getLogger(ReadWriteObjects.class.getName());

    private ReadWriteObjects()
    {
    }

    public static void writeCompressedObject(Object obj, String fname, boolean deleteOnExit)
            throws IOException
    {
        // Closing the object stream also writes the gzip trailer, so the file is complete before
        // deleteOnExit is registered.
        try (ObjectOutputStream oos = new ObjectOutputStream(
                new GZIPOutputStream(new FileOutputStream(fname))))
        {
            oos.writeObject(obj);
        }
        if (deleteOnExit)
            new File(fname).deleteOnExit();
    }

    public static Object readCompressedObject(String fname)
            throws IOException, ClassNotFoundException
    {
        try (ObjectInputStream ois = new ObjectInputStream(
                new GZIPInputStream(new FileInputStream(fname))))
        {
            return ois.readObject();
        }
    }

    public static void setLastModDate(long date, String fname)
    {
        // A failed date change is only logged at debug level and is never thrown.
        if (!new File(fname).setLastModified(date))
            logger.debug("Modification date not set: " + fname);
    }
}

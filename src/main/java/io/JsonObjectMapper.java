package io;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the byte offsets of objects inside a large JSON datafile and reads single objects back by
 * seeking. The offsets are cached in a gzip file in the temp directory.
 */
public class JsonObjectMapper
{
    private static final Logger logger = LogManager.getLogger(JsonObjectMapper.class.getName());
    /**
     * Static, so a change through setDeleteOnExit applies to every instance and to every cache
     * file written afterwards.
     */
    private static boolean deleteOnExit = true;

    private JsonFactory factory;
    private ObjectMapper mapper;
    
    private String programCode = null;

    public JsonObjectMapper()
    {
        factory = new JsonFactory();
        mapper = new ObjectMapper(factory);
    }

    // All temporary files created during a run are deleted on exit, but it may
    // be useful during development to set this to "false", so the files remain.
    // Then when the test data files are updated, the temporary files must be
    // deleted.
    //
    public static void setDeleteOnExit(boolean deleteOnExit)
    {
        JsonObjectMapper.deleteOnExit = deleteOnExit;
    }

    public String getProgramCode()
    {
        return programCode;
    }

    /**
     * Get the locations of the root nodes in the file. NOTE: this is not
     * intended to be a general purpose method. It is written to capture the
     * locations for specific root nodes that occur in the datafile. The nodeName
     * are the names of the nodes for which the locations are being captured.
     * The locations are cached in a temporary file, which is reused as long as
     * the datafile has not been modified.
     * 
     * @param fname
     *            name of the datafile
     * @param nodeName
     *            name of the root node to find
     * @param pCode
     *            the programCode for the nodeName
     * @return Map of nameNode and the location of the nodeName in the datafile
     * @throws IOException
     */
    public Map<String, Long> getLocations(String fname, String nodeName,
            String pCode) throws IOException
    {
        programCode = null;
        // The cache name combines both arguments, so each node/program pair has its own offsets;
        // see getWorkingFileName for the resulting order.
        String objFileName = getWorkingFileName(pCode, nodeName);
        // A non-null map means the cache matched the datafile's timestamp and was read back; null
        // means the datafile must be scanned.
        Map<String, Long> map = getObjFile(objFileName, fname);
        if (map != null)
            return map;

        map = new LinkedHashMap<>();
        try (JsonParser parser = factory.createParser(new File(fname)))
        {
            JsonToken token = parser.nextToken();
            // Offsets are only taken from within a top-level object; any other root is rejected.
            if (token != JsonToken.START_OBJECT)
                throw new JsonParseException(parser,
                        "Invalid Json file - root should be object!");

            // First pass: skip top-level fields until nodeName is reached. Other object values are
            // skipped whole, so names inside them are never matched.
            while (parser.nextToken() != null) // move to the root node
            {
                // get the location of the first item in the parent container
                // that is the be the root node
                if (parser.getCurrentName().equals(nodeName))
                {
                    // the data for the node is found in 3 tokens
                    // token START_OBJECT
                    // token FIELD_NAME
                    // token END_OBJECT
                    parser.nextToken();
                    parser.nextToken();
                    parser.nextToken();
                    break;
                }

                parser.nextToken();
                if (JsonToken.START_OBJECT.equals(token))
                    parser.skipChildren();
            }

            // Second pass: each child that starts an object is recorded with its offset and then
            // skipped. Scanning stops at the componentsMap field.
            while ((token = parser.nextToken()) != null) // get remaining
                                                         // locations
            {
                String fieldname = parser.getCurrentName();
                if (fieldname.equals("componentsMap"))
                    break;

                if (JsonToken.START_OBJECT.equals(token))
                {
                    // The token location is the opening brace itself, which is exactly where
                    // getRandomJsonNode seeks to.
                    JsonLocation loc = parser.getTokenLocation();
                    long byteOffset = loc.getByteOffset();
                    map.put(fieldname, byteOffset);
                    parser.skipChildren();
                }
            }
        }

        // Order matters: the cache is written first and its date set afterwards. Writing the file
        // would change its modification time, and getObjFile only reuses a cache whose date equals
        // the datafile's.
        createObjFile(map, objFileName);
        // save the modification date of the datafile, so it is possible to tell
        // if the datafile changes in the future
        long date = new File(fname).lastModified();
        ReadWriteObjects.setLastModDate(date, objFileName);

        return map;
    }

    /**
     * Builds <tmpdir>/<nodeName>_<pCode>.gz, so a call with All and productContainer yields
     * productContainer_All.gz.
     */
    public String getWorkingFileName(String pCode, String nodeName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(System.getProperty("java.io.tmpdir"));
        sb.append(File.separatorChar);
        sb.append(nodeName).append("_").append(pCode).append(".gz");

        return sb.toString();
    }

    /**
     * Given a datafile name and a position in the file, read the JsonNode at
     * that position. The datafile is opened and closed within this method.
     * The position in the datafile is returned from getLocations(). The
     * JsonNode returned is a Tree.
     */
    public JsonNode getRandomJsonNode(String fname, long position)
            throws IOException
    {
        JsonNode node = null;
        try (RandomAccessFile raf = new RandomAccessFile(fname, "r");
            ReadableByteChannel rChannel = raf.getChannel())
        {
            // The channel shares the file's position, so the stream begins at the seek offset.
            // readTree parses the one value starting there, so the position must be an opening
            // brace taken from getLocations.
            raf.seek(position);
            InputStream is = Channels.newInputStream(rChannel);
            node = mapper.readTree(is);
        }
        return node;
    }

    public Map<String, Long> getObjFile(String objFileName, String fname)
            throws IOException
    {
        LinkedHashMap<String, Long> map = null;
        File objFile = new File(objFileName);
        if (objFile.exists())
        {
            long objFileDate = objFile.lastModified();
            long dataFileDate = new File(fname).lastModified();
            // The cache is trusted only when its timestamp equals the datafile's exactly. Any
            // other value deletes it so that getLocations rebuilds it.
            if (objFileDate == dataFileDate)
            {
                try
                {
                    map = (LinkedHashMap<String, Long>) ReadWriteObjects
                            .readCompressedObject(objFileName);
                }
                catch (ClassNotFoundException | IOException e)
                {
                    // An unreadable cache is logged and treated as absent, so the caller rescans
                    // the datafile.
                    logger.debug(e);
                }
            }
            else if (!objFile.delete())
            {
                logger.debug("File Not Deleted: " + objFileName);
            }
        }
        return map;
    }

    public void createObjFile(Map<String, Long> map, String destFile)
    {
        try
        {
            // A failed write is ignored. The caller still returns the map built in memory, and
            // with no cache file present the next call scans again.
            ReadWriteObjects.writeCompressedObject(map, destFile,
                    deleteOnExit);
        }
        catch (IOException e)
        {}
    }
}

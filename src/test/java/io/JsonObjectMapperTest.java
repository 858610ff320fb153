/*
 * Checks that getLocations maps each key of a container's map to an offset that getRandomJsonNode
 * reads back. It also checks that the result is cached in a gzip file under java.io.tmpdir that
 * carries the datafile's date. A datafile rewritten under its old date is answered from that
 * cache, and a new date makes it scanned again.
 */
package io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonObjectMapperTest
{
    @TempDir
    Path dir;

    private File write(String products) throws IOException
    {
        Path data = dir.resolve("BOMJson_Independent.json");
        Files.writeString(data, "{ \"version\": \"1.0\", \"productContainer\": { \"productsMap\": { "
                + products + " }, \"componentsMap\": {} } }");
        return data.toFile();
    }

    private static String uniqueId(JsonObjectMapper mapper, File data, long offset) throws IOException
    {
        return mapper.getRandomJsonNode(data.getPath(), offset).get("UniqueId").asText();
    }

    @Test
    void offsetsAreCachedUntilTheDatafileChanges() throws IOException
    {
        // This is set before the mapper is built, so the cache file lands in the temporary folder
        // where the test looks for it.
        System.setProperty("java.io.tmpdir", dir.toString());
        JsonObjectMapper mapper = new JsonObjectMapper();
        File data = write("\"VL1\": { \"UniqueId\": \"PR-100\" }, \"VL2\": { \"UniqueId\": \"PR-200\" }");
        long date = data.lastModified();

        Map<String, Long> first = mapper.getLocations(data.getPath(), "productContainer", "All");
        assertEquals(List.of("VL1", "VL2"), List.copyOf(first.keySet()));
        assertEquals("PR-100", uniqueId(mapper, data, first.get("VL1")));
        assertEquals("PR-200", uniqueId(mapper, data, first.get("VL2")));
        // The cache file is named after the container and key, and it carries the datafile's date.
        assertEquals(date, dir.resolve("productContainer_All.gz").toFile().lastModified());

        // Rewritten under the same date, the datafile is served from the cache.
        write("\"VL3\": { \"UniqueId\": \"PR-300\" }");
        // Writing the file changed its date, so the old date is restored to make the datafile look
        // unchanged.
        data.setLastModified(date);
        assertEquals(first, mapper.getLocations(data.getPath(), "productContainer", "All"));

        // Another date makes it scanned again.
        data.setLastModified(date + 1000);
        Map<String, Long> second = mapper.getLocations(data.getPath(), "productContainer", "All");
        assertEquals(List.of("VL3"), List.copyOf(second.keySet()));
        assertEquals("PR-300", uniqueId(mapper, data, second.get("VL3")));
    }
}

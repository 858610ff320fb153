/*
 * Products VL1 and VL2 carry the UniqueIds PR-100 and PR-200. Of the programs, only P1 has a
 * productRef that matches a product, while P2 points at PR-250 and P3 at PR-300. Each test writes
 * an id list and a properties file, runs F174012 as main would, and checks which programs get a
 * section in report.json and what that section holds.
 */
package userstories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each user story the way main does, on data written to a temporary folder, and reads the
 * report back.
 */
class F174012Test
{
    private static final String INDEPENDENT = "{ \"version\": \"1.0\",\n"
            + "  \"productContainer\": { \"productsMap\": {\n"
            + "    \"VL1\": { \"UniqueId\": \"PR-100\" }, \"VL2\": { \"UniqueId\": \"PR-200\" } },\n"
            + "    \"componentsMap\": {} },\n"
            + "  \"programContainer\": { \"programsMap\": {\n"
            + "    \"P1\": { \"productRef\": \"PR-100\" }, \"P2\": { \"productRef\": \"PR-250\" },\n"
            + "    \"P3\": { \"productRef\": \"PR-300\" } },\n"
            + "    \"componentsMap\": {} } }";

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws IOException
    {
        // Each test gets its own temporary folder, so any offset cache written by one test is not
        // read by the next.
        System.setProperty("java.io.tmpdir", dir.toString());
        Files.writeString(dir.resolve("BOMJson_Independent.json"), INDEPENDENT);
    }

    private JsonNode run(String userstory, String csv) throws IOException
    {
        Files.writeString(dir.resolve("ids.csv"), csv);
        Path report = dir.resolve("report.json");
        Path properties = dir.resolve("run.properties");
        // programFileList names the folder in which the program datafiles, such as
        // BOMJson_P1.json, are looked up.
        Files.write(properties, List.of(
                "wersIdFileList=" + dir.resolve("ids.csv"),
                "independentFile=" + dir.resolve("BOMJson_Independent.json"),
                "programFileList=" + dir,
                "reportFile=" + report,
                "userstory=" + userstory));
        F174012 us = new F174012();
        us.loadProperties(properties.toString());
        // executeUserStory returns the name of the story it ran.
        assertEquals(userstory, us.executeUserStory());
        return new ObjectMapper().readTree(report.toFile());
    }

    @Test
    void us1032175ReportsMismatchAndUnknownCodeOnly() throws IOException
    {
        // P1 with VL1 matches through PR-100 and gets no section. P2 with VL2 compares PR-250
        // against PR-200. P9 is not in the independent file, so its error names the pair. All
        // three rows are counted.
        JsonNode section = run("US1032175", "P1,VL1\nP2,VL2\nP9,VL1\n").get("US1032175");
        assertEquals("3", section.get("Processing programs").asText());
        assertFalse(section.has("P1"));
        assertEquals("PR-250", section.at("/P2/Errors/P2/productRef").asText());
        assertEquals("PR-200", section.at("/P2/Info/VL2").asText());
        assertTrue(section.at("/P9/Errors/P9").toString().contains("P9 / VL1"));
    }

    @Test
    void us1032175TakesPairsFromIndependentFileWhenIdListIsEmpty() throws IOException
    {
        // With no ids, the pairs come from the independent file: P1 pairs with VL1, while P2 and
        // P3 keep their unmatched productRefs.
        JsonNode section = run("US1032175", "").get("US1032175");
        assertEquals("3", section.get("Processing programs").asText());
        assertFalse(section.has("P1"));
        assertTrue(section.at("/P2/Errors/P2").toString().contains("P2 / PR-250"));
        assertTrue(section.at("/P3/Errors/P3").toString().contains("P3 / PR-300"));
    }

    @Test
    void us1032962ChecksProgramFiles() throws IOException
    {
        Files.writeString(dir.resolve("BOMJson_P1.json"), "{ \"usageContainer\": { \"componentsMap\": {\n"
                + "  \"U1\": { \"usageId\": \"U1\", \"productRef\": \"PR-100\" },\n"
                + "  \"U2\": { \"usageId\": \"U2\", \"productRef\": \"PR-999\" } } } }");
        // In P1's file, U1 references PR-100 and succeeds, while U2 references PR-999 and fails.
        // P2 has no file, which is the one file issue.
        JsonNode report = run("US1032962", "P1,VL1\nP2,VL2\n");
        assertTrue(report.at("/US1032175/P2").isObject());
        JsonNode section = report.get("US1032962");
        assertEquals("2", section.get("Program Count").asText());
        assertEquals("1", section.get("File Issue").asText());
        assertEquals("1", section.at("/Successes/P1/Successes").asText());
        assertEquals("PR-999", section.at("/Errors/P1/U2").asText());
        assertEquals("NoSuchFileException",
                section.at("/Data File Issuses/P2").get(dir.resolve("BOMJson_P2.json").toString()).asText());
    }

    @Test
    void unknownUserStoryWritesHeaderOnly() throws IOException
    {
        // An unknown story leaves only the two header fields.
        JsonNode report = run("US0000000", "P1,VL1\n");
        assertEquals(2, report.size());
        assertTrue(report.has("Analysis Tool Version") && report.has("Feature"));
    }
}

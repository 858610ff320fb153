/*
 * Checks one program's BOM file, BOMJson_<programId>.json in the program directory, against an
 * expected product reference. validate loads the usageContainer's componentsMap and compares each
 * part's productRef with the expected value. It counts matches, mismatches and unreadable files,
 * and records mismatches by usageId. A read or parse failure goes to fileIssues and leaves nothing
 * to compare. Counts and nodes accumulate across calls, so the caller uses one instance per
 * program.
 */
package userstories;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import config.Consts;

import io.PropertiesManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

public class ProgramProductRefVerivication 
{
    private String programId; // reference Id
    
    /**
     * Index 0 counts matching parts, 1 mismatches and 2 file failures; the getter returns this
     * array itself.
     */
    private int[] issueCounts = new int[3];

    private ObjectNode successNode = JsonNodeFactory.instance.objectNode();
    private ObjectNode errorNode = JsonNodeFactory.instance.objectNode();
    private ObjectNode fileIssues = JsonNodeFactory.instance.objectNode();
    
    private JsonNode getUsageNode()
    {
        // program reference files are in the same directory as the product JSON reference files 
        StringBuilder sb = new StringBuilder();
        sb.append(PropertiesManager.getProperty(Consts.BOM_PROGRAM_DIR))
          .append(File.separatorChar)
          .append("BOMJson_")
          .append(programId)
          .append(".json");

        byte[] jsonData = null;
        JsonNode usageNode = null;
        try
        {
            jsonData = Files.readAllBytes(Paths.get(sb.toString()));
        }
        catch (IOException e)
        {
            fileIssues.put(sb.toString(), e.getClass().getSimpleName());
            issueCounts[2]++;
            return usageNode;
        }

        System.out.print("\t" + programId);

        ObjectMapper objectMapper = new ObjectMapper();
        try
        {
            // path returns a missing node rather than null when a key is absent, so a file without
            // componentsMap yields size 0 and no parts to check.
            usageNode = objectMapper.readTree(jsonData)
                    .path("usageContainer")
                    .path("componentsMap");
            
            System.out.println(" (" + usageNode.size() + ") ");
        }
        catch (IOException e)
        {
            // On a parse failure usageNode stays null, so validate returns without comparing
            // anything.
            fileIssues.put(sb.toString(), e.getClass().getSimpleName());
            issueCounts[2]++;
            System.out.println("");
        }

        return usageNode;
    }

    public void validate(String progId, String productRef)
    {
        programId = progId;
        
        JsonNode usageNode = getUsageNode();
        if (usageNode == null)
            return;
        
        // Set only after the file loads, so a failed file leaves both nodes empty apart from what
        // earlier calls added.
        successNode.put("Product Reference", productRef);
        errorNode.put("Product Reference", productRef);
        
        Iterator<JsonNode> elements = usageNode.elements();
        while (elements.hasNext())
        {
            JsonNode partId = elements.next();
            // A part lacking usageId or productRef makes get return null and throws
            // NullPointerException out of validate. Quotes are stripped the same way as in
            // F174012.
            String usageId = partId.get("usageId")
                    .toString()
                    .replaceAll("\"", "")
                    .trim();
            String partProductRef = partId.get("productRef")
                    .toString()
                    .replaceAll("\"", "")
                    .trim();

            if (partProductRef.equals(productRef))
                issueCounts[0]++;
            else
            {
                issueCounts[1]++;
                errorNode.put(usageId, partProductRef);
            }
        }
        
        // Always written, even as 0, once the file has loaded.
        successNode.put("Successes", Integer.toString(issueCounts[0]));
        errorNode.put("Errors", Integer.toString(issueCounts[1]));
    }
    
    public int[] getIssueCounts()
    {
        return issueCounts;
    }
    
    public ObjectNode getSuccesses()
    {
        return successNode;
    }
    
    public ObjectNode getErrorNode()
    {
        return errorNode;
    }
    
    public ObjectNode getFileIssues()
    {
        return fileIssues;
    }
}

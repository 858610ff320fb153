package io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Keeps the report entry of one program: its name, its infos, its success and its errors. Call
 * initReport before each program.
 */
public class JsonReport
{
    protected static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Static, so it applies to every report of the run.
     */
    private static boolean ignoreSuccesses = false;

    protected String feature;
    protected String userstory;

    private String programName;
    private String success;
    private ObjectNode infoNode;
    private ObjectNode errorNode;

    public JsonReport(String feature, String userstory)
    {
        this.feature = feature;
        this.userstory = userstory;
        initReport();
    }

    /**
     * When true, addSuccess records nothing, so an entry holds only infos and errors.
     */
    public static void setIgnoreSuccesses(boolean ignore)
    {
        ignoreSuccesses = ignore;
    }

    public void initReport()
    {
        programName = null;
        success = null;
        infoNode = mapper.createObjectNode();
        errorNode = mapper.createObjectNode();
    }

    public void setProgramName(String name)
    {
        programName = name;
    }

    public void addInfo(String key, String value)
    {
        infoNode.put(key, value);
    }

    public void addSuccess(String value)
    {
        if (!ignoreSuccesses)
            success = value;
    }

    public void addError(String key, JsonNode node)
    {
        errorNode.set(key, node);
    }

    /**
     * The entry as one node; the program name and the success are left out when they were not
     * set.
     */
    public JsonNode getProgramNode()
    {
        ObjectNode node = mapper.createObjectNode();
        if (programName != null)
            node.put("Program", programName);
        node.set("Info", infoNode);
        if (success != null)
            node.put("Success", success);
        node.set("Errors", errorNode);
        return node;
    }
}

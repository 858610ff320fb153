package io;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;

/**
 * Writes the report file as the run goes, so that the results of large datafiles are never held
 * whole in memory. Fields are written in the order they are streamed.
 */
public class JsonStreamReport extends JsonReport
{
    private JsonGenerator generator;

    public JsonStreamReport(String feature, String userstory)
    {
        super(feature, userstory);
    }

    /**
     * Creates the report file and opens its root object.
     */
    public void openReportStream(String fname) throws IOException
    {
        generator = mapper.getFactory().createGenerator(new File(fname), JsonEncoding.UTF8);
        generator.useDefaultPrettyPrinter();
        generator.writeStartObject();
    }

    public void addObjectInfoToStream(String key, String value) throws IOException
    {
        generator.writeStringField(key, value);
    }

    public void streamOpenObjNode(String name) throws IOException
    {
        generator.writeObjectFieldStart(name);
    }

    public void streamCloseObjectNode() throws IOException
    {
        generator.writeEndObject();
    }

    public void streamObjToReport(String name, JsonNode node) throws IOException
    {
        generator.writeFieldName(name);
        generator.writeTree(node);
    }

    /**
     * Closing the generator also closes every object still open, so the report stays one valid
     * JSON document when a section was left open.
     */
    public void closeReportStream() throws IOException
    {
        generator.close();
    }
}

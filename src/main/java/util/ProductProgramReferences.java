package util;

import com.fasterxml.jackson.databind.JsonNode;

import io.JsonObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the program/product pairs from BOMJson_Independent.json, for a run without an id list.
 */
public class ProductProgramReferences
{
    private JsonObjectMapper mapper = new JsonObjectMapper();

    /**
     * Gives one [programCode, productCode] row for each program in the programContainer, where
     * the product is the one whose UniqueId equals the program's productRef. A program whose
     * productRef matches no product keeps the productRef, so the check reports it as invalid.
     */
    public Set<List<String>> getProgramProductList(String fname) throws IOException
    {
        Map<String, String> productCodes = new HashMap<>();
        Map<String, Long> productMap = mapper.getLocations(fname, "productContainer", "All");
        for (Map.Entry<String, Long> entry : productMap.entrySet())
            productCodes.put(getAttrValue(fname, entry.getValue(), "UniqueId"), entry.getKey());

        Set<List<String>> set = new LinkedHashSet<>();
        Map<String, Long> programMap = mapper.getLocations(fname, "programContainer", "All");
        for (Map.Entry<String, Long> entry : programMap.entrySet())
        {
            String productRef = getAttrValue(fname, entry.getValue(), "productRef");
            set.add(Arrays.asList(entry.getKey(), productCodes.getOrDefault(productRef, productRef)));
        }
        return set;
    }

    private String getAttrValue(String fname, long location, String attrName) throws IOException
    {
        return mapper.getRandomJsonNode(fname, location).path(attrName).asText().trim();
    }
}

/*
 * Runs a data-integrity check across BOM JSON files, chosen by the userstory property and written
 * to a streamed JSON report. US1032175 reads each program/product pair and finds both codes
 * through byte offsets cached by JsonObjectMapper. It then checks that the program's productRef
 * equals the product's UniqueId and records each program code with its product id in referenceMap.
 * US1032962 reruns that step to fill referenceMap, then hands each entry to
 * ProgramProductRefVerivication to check every part's productRef in that program's own BOM file.
 * The report must be open before either check runs and closed after it; main calls loadProperties
 * before executeUserStory.
 */
package userstories;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import config.Consts;

import io.JsonObjectMapper;
import io.JsonReport;
import io.JsonStreamReport;
import io.PropertiesManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.ProductProgramReferences;
import util.SystemMemory;
import util.Utilities;

public class F174012
{
    private static final Logger logger = LogManager.getLogger(F174012.class.getName());
    private static final String VERSION = "1.2.0";
    private static final String FEATURE = "F174012 - #IT:Data integrity of Product ref & Program Ref attributes across multiple Json files";

    /**
     * setDeleteOnExit is static, so the constructor's call affects every JsonObjectMapper,
     * including this one.
     */
    private JsonObjectMapper mapper = new JsonObjectMapper();
    
    private String userstory;
    private static final String PRODUCT_CONTAINER = "productContainer";
    private static final String PROGRAM_CONTAINER = "programContainer";
    
    private JsonStreamReport report;
    
    /**
     * Index 0 counts passes, 1 errors and 2 file issues; us1032175 only uses the first two.
     */
    private int[] issueCounts = new int[3];
    
    /**
     * Maps program code to product UniqueId; only us1032175 fills it and us1032962 only reads it,
     * so the order of the two calls matters.
     */
    private Map<String, String> referenceMap = new LinkedHashMap<>();
    /**
     * These three nodes gather one child per program code across the whole us1032962 loop and are
     * streamed once at its end.
     */
    private ObjectNode successNode = JsonNodeFactory.instance.objectNode();
    private ObjectNode errorNode = JsonNodeFactory.instance.objectNode();
    private ObjectNode fileIssues = JsonNodeFactory.instance.objectNode();
    
    public F174012()
    {
        JsonObjectMapper.setDeleteOnExit(true);
    }
    
    public static String getVersion()
    {
        return VERSION;
    }
    
    public String executeUserStory() throws IOException
    {
        String us = PropertiesManager.getProperty(Consts.USER_STORY);
        System.out.println("userstory: " + us);
        // Returning before the switch matters: switching on a null String would throw
        // NullPointerException.
        if (us == null)
        {
            logger.info("The user story number has not been defined");
            return us;
        }

        logger.info("REPORT_NAME: " + PropertiesManager.getProperty(Consts.REPORT_NAME));
        
        report = new JsonStreamReport(FEATURE, us);
        JsonReport.setIgnoreSuccesses(true);
        report.initReport();
        report.openReportStream(PropertiesManager.getProperty(Consts.REPORT_NAME));
        report.addObjectInfoToStream("Analysis Tool Version", VERSION);
        report.addObjectInfoToStream("Feature", FEATURE);
        
        // Any non-null story has already opened the report stream, so the default case still
        // reaches closeReportStream below.
        switch (us)
        {
        case "US1032175":
        	userstory = "US1032175 - #IT-Validate productContainer & programContainer (UniqueId & productRef) id's in the BOMJson_Independent.json are matching values";
            report.addObjectInfoToStream("UserStory", userstory);
            report.addObjectInfoToStream("Date", new Date().toString());
            report.streamOpenObjNode("US1032175");
            report.addObjectInfoToStream("Validation", "Product vs. Program Reference");
            us1032175();
            break;
            
        case "US1032962":
        	userstory = "US1032962 - #IT-Validate program BOM data files for proper values and consistency for programCode & productRef id's";
            report.addObjectInfoToStream("UserStory", userstory);
            report.addObjectInfoToStream("Date", new Date().toString());
            // US1032962 reruns the US1032175 check under its own node, because us1032962 needs
            // referenceMap filled.
            report.streamOpenObjNode("US1032175");
            report.addObjectInfoToStream("Validation", "Product vs. Program Reference");
            us1032175();
            report.streamCloseObjectNode();
            
            report.streamOpenObjNode("US1032962");
            report.addObjectInfoToStream("Validation", "Product vs. Part Reference");
            
            // Resets the counts so the US1032175 results do not carry into the US1032962 totals.
            issueCounts = new int[3];
            us1032962();
            
            report.streamCloseObjectNode();
            break;
            
        default:
            logger.info(us + " is not a valid User Story for this feature");
            break;
        }

        report.closeReportStream();
        
        return us;
    }
    
    /**
     * Compares each program's productRef against its vehicle line's UniqueId, streams only failing
     * programs, and leaves referenceMap sorted by program code.
     */
    private void us1032175() throws IOException
    {
        // Each entry must hold the program code at index 0 and the product code at index 1. If the
        // list file yields nothing, the pairs are built from BOMJson_Independent.json in the
        // program directory instead.
        Set<List<String>> set = Utilities.getCsvList(PropertiesManager.getProperty(Consts.WERS_ID_FILE_LIST));
        if (set == null || set.isEmpty())
        {
            logger.info("Building the list of product/program id's");
            ProductProgramReferences ppr = new ProductProgramReferences();
            StringBuilder sb = new StringBuilder();
            sb.append(PropertiesManager.getProperty(Consts.BOM_PROGRAM_DIR));
            sb.append(File.separator).append("BOMJson_Independent.json");
            set = ppr.getProgramProductList(sb.toString());
        }
        
        String fname = PropertiesManager.getProperty(Consts.BOM_INDEPENDENT_FILE);
        // Each map holds code to byte offset in the data file and is cached in the temp directory
        // as productContainer_All.gz or programContainer_All.gz. The cache is reused while the
        // data file's modification time is unchanged.
        Map<String, Long> productMap = mapper.getLocations(fname,
                PRODUCT_CONTAINER, "All");
        Map<String, Long> programMap = mapper.getLocations(fname,
                PROGRAM_CONTAINER, "All");
       
        report.addObjectInfoToStream("Data File", fname);
        report.addObjectInfoToStream("Total Product Code", Integer.toString(productMap.size()));
        report.addObjectInfoToStream("Total Program Code", Integer.toString(programMap.size()));
        report.addObjectInfoToStream("Processing programs", Integer.toString(set.size()));
        
        Iterator<List<String>> it = set.iterator();
        while (it.hasNext())
        {
            // Called once per program, before that program's info and its success or error entries
            // are added.
            report.initReport();

            List<String> list = it.next();
            // These reads sit outside the try, so an entry with fewer than two items throws out of
            // the method and ends the run.
            String programCode = list.get(0).trim(); // program ref Id
            String vehicleLine = list.get(1).trim(); // product ref Id
            
            boolean errorFound = false;
           
            try
            {                
                // A code missing from its map gives a null offset, which throws
                // NullPointerException on unboxing to long. A missing attribute throws the same
                // way; the catch below turns both into an error entry.
                String productID = getNodeAttrValue(fname, productMap.get(vehicleLine), "UniqueId");
                String programID = getNodeAttrValue(fname,
                        programMap.get(programCode), "productRef");
                
                // Reached only when both lookups succeed, and it runs before the comparison, so
                // mismatched programs are verified later against their product's UniqueId.
                referenceMap.put(programCode, productID);
                
                report.setProgramName(programCode);
                report.addInfo(vehicleLine, productID);
                report.addInfo(programCode, programID);
               
                if (programID.equals(productID))
                {
                    issueCounts[0]++;
                    report.addSuccess("True");
                }
                else
                {
                    issueCounts[1]++;
                    errorFound = true;
                    // The full program node is read from the file again so the error shows all of
                    // its attributes.
                    report.addError(programCode, getNode(fname,
                            programMap.get(programCode)));
                }
            }
            catch (Exception e)
            {
                issueCounts[1]++;
                errorFound = true;
                ObjectNode node = new ObjectMapper().createObjectNode();
                node.put("Invalid Program or Product Code: ", programCode + " / " + 
                        vehicleLine + " - " + e.getClass().getSimpleName());
                report.addError(programCode, node);
            }
            
            // Successes are counted but never streamed; only programs with an error get written.
            if (errorFound)
                report.streamObjToReport(programCode, report.getProgramNode());
        }
        
        // Rebuilds the map in program-code order, so keys P2, P1 become P1, P2. The LinkedHashMap
        // keeps that order for us1032962. The merge function never fires because the keys are
        // already unique.
        referenceMap = referenceMap.entrySet()
                .stream()
                .sorted(Map.Entry.<String,String>comparingByKey())
                .collect(Collectors.
                        toMap( Map.Entry::getKey, Map.Entry::getValue,
                        (oldValue, newValue) -> oldValue, LinkedHashMap::new) );
    }
    
    /**
     * Creates a fresh verifier for each program, since a verifier's counts accumulate, and adds
     * its three counts to the totals.
     */
    private void us1032962() throws IOException
    {
        long start = System.currentTimeMillis();

        System.out.println("Program Count: " + referenceMap.size());
        report.addObjectInfoToStream("Program Count", Integer.toString(referenceMap.size()));

        referenceMap.forEach((k,v) -> 
        { 
            ProgramProductRefVerivication pprv = new ProgramProductRefVerivication();
            pprv .validate(k, v);
            int[] status = pprv.getIssueCounts();
            issueCounts[0] += status[0]; // passed
            issueCounts[1] += status[1]; // error
            issueCounts[2] += status[2]; // file issue

            // A program is listed only under the categories it has counts in; one with 0 passes
            // and 2 errors appears under Errors only.
            if (status[0] > 0)
                successNode.set(k, pprv.getSuccesses());

            if (status[1] > 0)
                errorNode.set(k, pprv.getErrorNode());

            if (status[2] > 0)
                fileIssues.set(k, pprv.getFileIssues());
        });

        long end = System.currentTimeMillis();
        long runtime = end - start;
        report.addObjectInfoToStream("Successes", Integer.toString(issueCounts[0]));
        report.addObjectInfoToStream("Errors", Integer.toString(issueCounts[1]));
        report.addObjectInfoToStream("File Issue", Integer.toString(issueCounts[2]));
        report.addObjectInfoToStream(Consts.LBL_TOTAL_RUNTIME, Utilities.formatRuntime(runtime));

        // All three nodes are streamed even when empty.
        report.streamObjToReport("Successes", successNode);
        report.streamObjToReport("Errors", errorNode);
        report.streamObjToReport("Data File Issuses", fileIssues);
    }

     /*
     * when using this method the location of the node in the datafile should be
     * known before calling the method
     */
    private JsonNode getNode(String fName, long location) throws IOException
    {
        return mapper.getRandomJsonNode(fName, location);
    }
    
    private String getNodeAttrValue(String fName, long location, String attrName)
            throws IOException
    {
        // toString yields JSON text, so the quotes are stripped: the text value "ABC" becomes ABC,
        // and the number 5 becomes 5. A missing attribute makes get return null and throw
        // NullPointerException.
        return getNode(fName, location).get(attrName)
                .toString()
                .replaceAll("\"", "")
                .trim();
    }

    public void loadProperties(String fname)
    {
        PropertiesManager.setTerminateOnMissingKey(true);
        PropertiesManager.loadProperties(fname);
        // toAbsolutePath comes first so a bare name like report.json still has a parent, the
        // working directory, to check.
        Path path = Paths.get(PropertiesManager.getProperty(Consts.REPORT_NAME));
        Utilities.checkForDir(path.toAbsolutePath()
                .getParent()
                .toString(), true);
        Utilities.checkForDir(PropertiesManager.getProperty(Consts.BOM_PROGRAM_DIR), true);
        Utilities.checkForFile(PropertiesManager.getProperty(Consts.BOM_INDEPENDENT_FILE), true);
        Utilities.checkForFile(PropertiesManager.getProperty(Consts.WERS_ID_FILE_LIST), true);
    }
    
    /**
     * Expects the properties file path as the first argument; without one, args[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws IOException
    {
        long start = System.currentTimeMillis();
        
        F174012 us = new F174012();
        us.loadProperties(args[0]);
        String userstory = us.executeUserStory();
        
        long end = System.currentTimeMillis();
        String rt = Utilities.formatRuntime(end - start);
        logger.info(userstory + " - Total Runtime: " + rt);
        
        // Logs memory figures after the run, together with the total runtime logged above.
        SystemMemory memory = new SystemMemory();
        logger.info("\n" + memory.getCurrentStats());
    }
}

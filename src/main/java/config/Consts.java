/*
 * Defines the property keys looked up through PropertiesManager and a report label, shared by the
 * feature runner and the verification class.
 */
package config;

public final class Consts
{
    public static final String WERS_ID_FILE_LIST = "wersIdFileList";
    public static final String BOM_INDEPENDENT_FILE = "independentFile";
    public static final String BOM_PROGRAM_DIR = "programFileList";
    public static final String REPORT_NAME = "reportFile";
    public static final String USER_STORY = "userstory";
    
    public static final String LBL_TOTAL_RUNTIME = "Total Runtime";
    
    /**
     * Private and throwing, so the class cannot be instantiated, even through reflection.
     */
    private Consts()
    {
        throw new AssertionError("No instances for you!");
    }
}

/*
 * Builds a four-line text of the JVM heap figures read from Runtime.
 */
package util;

/**
 * Reports the memory figures of the running JVM.
 */
public class SystemMemory
{
    private static final long MB = 1024 * 1024;

    public String getCurrentStats()
    {
        Runtime rt = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder();
        // Used is total minus free, and integer division truncates, so 1.9 MB shows as 1 MB.
        sb.append("Used Memory:  ").append((rt.totalMemory() - rt.freeMemory()) / MB).append(" MB\n");
        sb.append("Free Memory:  ").append(rt.freeMemory() / MB).append(" MB\n");
        sb.append("Total Memory: ").append(rt.totalMemory() / MB).append(" MB\n");
        sb.append("Max Memory:   ").append(rt.maxMemory() / MB).append(" MB");
        return sb.toString();
    }
}

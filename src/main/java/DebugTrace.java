/*
 * Records the first reported error with its context and draws it in red, and times up to 24
 * numbered code sections. Timing stays off until reset() clears every slot and enables it. After
 * that, begin(slot) stamps a start time and end(slot) adds the elapsed milliseconds to that slot's
 * hit count, total and maximum. checkMemory requests a garbage collection and samples free memory,
 * printing the heap total on its first call.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DebugTrace
{

    private static Exception lastError;
    private static String lastErrorContext;
    public static int drawCount;
    private static boolean enabled = false;
    private static int hitCounts[] = new int[24];
    private static long startTimes[] = new long[24];
    private static long maxTimes[] = new long[24];
    private static long totalTimes[] = new long[24];
    private static String labels[] = new String[24];
    private static long lastFreeMemory;
    private static int gcCount;

    /**
     * Only the first error and context are kept; later calls leave them unchanged, so the screen
     * shows the earliest failure.
     */
    public static void setError(Exception e, String context)
    {
        if(lastError == null)
        {
            lastError = e;
            lastErrorContext = context;
        }
    }

    public static void drawError(Graphics g)
    {
        // Standard MIDP font constants: system face, bold style, small size.
        Font font = Font.getFont(0, 1, 8);
        g.setClip(0, 0, 176, 204);
        if(lastErrorContext != null || lastError != null)
        {
            g.setFont(font);
            g.setColor(0xffff0000);
            g.drawString(String.valueOf(lastErrorContext), 5, 20, 20);
            g.drawString("[" + lastError + "]", 5, 35, 20);
        }
    }

    public static void reset()
    {
        for(int i = 0; i < 24; i++)
        {
            startTimes[i] = 0L;
            // Starting the maximum at -1 lets the first measured duration, even 0 ms, become the
            // maximum.
            maxTimes[i] = -1L;
            totalTimes[i] = 0L;
            hitCounts[i] = 0;
            labels[i] = null;
        }

        enabled = true;
    }

    /**
     * The slot must be 0 to 23, or the array access throws. A slot's label is only set by the
     * first begin after reset.
     */
    public static void begin(int slot, String label)
    {
        if(enabled)
        {
            startTimes[slot] = System.currentTimeMillis();
            if(labels[slot] == null)
                labels[slot] = label;
        }
    }

    // Turns the start time into the elapsed time and updates the totals.
    public static void end(int slot)
    {
        if(enabled)
        {
            hitCounts[slot]++;
            startTimes[slot] = System.currentTimeMillis() - startTimes[slot];
            totalTimes[slot] += startTimes[slot];
            // Example: begin at 1000 ms and end at 1030 ms give 30, which is added to the total
            // and becomes the maximum if it exceeds the old one.
            if(startTimes[slot] > maxTimes[slot])
                maxTimes[slot] = startTimes[slot];
        }
    }

    public static void checkMemory()
    {
        // Collecting first keeps uncollected garbage from lowering the free-memory reading.
        System.gc();
        long memory = Runtime.getRuntime().freeMemory();
        // Only the first call prints the heap total.
        if(gcCount == 0)
        {
            lastFreeMemory = memory;
            long total = Runtime.getRuntime().totalMemory();
            System.out.println("TraceMem TOTAL: " + total);
        }
        lastFreeMemory = memory;
        gcCount = gcCount + 1;
    }
}

package zaltevo.trace;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Prints trace lines on standard output for the components that are switched on. The system
 * property zaltevo.trace, read once, lists the ids of those components, separated by commas; none
 * is on when it is unset. A line is the component's log name, ": " and the message.
 */
public class Trace
{
    /**
     * Ids are kept as trimmed strings, and isOn matches String.valueOf(id) exactly, so "3, 64"
     * switches on 3 and 64 but "03" matches nothing.
     */
    private static Vector m_SwitchedOn = new Vector();

    /**
     * Held from startGroup to endGroup, and while each line is printed, so that the lines one
     * thread prints inside a group are not interleaved with other threads' lines.
     */
    private static ReentrantLock m_Lock = new ReentrantLock();

    static
    {
        String ids = System.getProperty("zaltevo.trace");
        if (ids != null)
        {
            String[] list = ids.split(",");
            for (int i = 0; i < list.length; i++)
            {
                m_SwitchedOn.addElement(list[i].trim());
            }
        }
    }

    private static boolean isOn(int id)
    {
        return m_SwitchedOn.contains(String.valueOf(id));
    }

    public static void println(int id, String message)
    {
        if (!isOn(id))
        {
            return;
        }
        m_Lock.lock();
        try
        {
            // Reached only for a switched-on id, which must index TRACE_COMPONENTS.
            System.out.println(TraceConstants.TRACE_COMPONENTS[id].getLogName() + ": " + message);
        }
        finally
        {
            m_Lock.unlock();
        }
    }

    public static void printf(int id, String format, Object arg)
    {
        // Checked first so the format is not built for a component that is off.
        if (isOn(id))
        {
            println(id, String.format(format, arg));
        }
    }

    /**
     * Prints the label, then the bytes 16 a line, each line led by its offset in hex.
     */
    public static void printBuffer(int id, String label, byte[] buf)
    {
        if (!isOn(id))
        {
            return;
        }
        // The lock is reentrant, so println's own locking inside the group does not block, and the
        // label and all lines stay together.
        startGroup(id);
        try
        {
            println(id, label);
            // 18 bytes give lines at 0000 (16 bytes) and 0010 (2 bytes); an empty buffer prints
            // only the label.
            for (int offset = 0; offset < buf.length; offset += 16)
            {
                byte[] line = Arrays.copyOfRange(buf, offset, Math.min(offset + 16, buf.length));
                println(id, String.format("%04x  ", offset) + bytesToString(line));
            }
        }
        finally
        {
            endGroup(id);
        }
    }

    /**
     * Returns the bytes as two-digit lower-case hex numbers separated by single spaces.
     */
    public static String bytesToString(byte[] buf)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < buf.length; i++)
        {
            if (i > 0)
            {
                result.append(' ');
            }
            // Masking keeps the value within 0 to 255, so (byte) 0x80 prints 80.
            result.append(String.format("%02x", buf[i] & 0xFF));
        }
        return result.toString();
    }

    /**
     * Must be paired with endGroup on the same thread; the id is not used.
     */
    public static void startGroup(int id)
    {
        m_Lock.lock();
    }

    public static void endGroup(int id)
    {
        m_Lock.unlock();
    }
}

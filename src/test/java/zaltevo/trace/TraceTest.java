/*
 * Checks how Trace filters by component id, the log-name prefix on each line, hex dumps of buffers
 * and the group lock. Before each test, System.out is swapped for a stream that writes into a byte
 * array. After each test, the original stream is put back.
 */
package zaltevo.trace;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The pom switches on components 3 (AGENT_DETAIL) and 64 (RVM) through zaltevo.trace.
 */
public class TraceTest
{
    private PrintStream m_Out;
    private ByteArrayOutputStream m_Printed = new ByteArrayOutputStream();

    @Before
    public void captureOutput()
    {
        m_Out = System.out;
        // Autoflush is on so every trace line reaches m_Printed as soon as it is printed. Trace
        // looks up System.out on each call, so the swap takes effect at once.
        System.setOut(new PrintStream(m_Printed, true));
    }

    @After
    public void restoreOutput()
    {
        System.setOut(m_Out);
    }

    private String printed()
    {
        // Line separators are changed to \n so the expected strings stay the same on every
        // platform.
        return m_Printed.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    public void switchedOnComponentsPrintUnderTheirLogNameAndOthersNot()
    {
        Trace.println(TraceConstants.AGENT_DETAIL, "detail");
        // JRPC and AGENT are not switched on, so this line prints nothing. AGENT_DETAIL prints
        // under the log name "Agent".
        Trace.println(TraceConstants.JRPC, "off");
        Trace.println(TraceConstants.RVM, "mirror");
        Trace.printf(TraceConstants.AGENT_DETAIL, "block 0x%x", new Integer(255));
        Trace.printf(TraceConstants.AGENT, "block 0x%x", new Integer(1));

        assertEquals("Agent: detail\nRemote Volume Mirroring: mirror\nAgent: block 0xff\n", printed());
    }

    @Test
    public void buffersPrintAsHex()
    {
        // With 18 bytes the dump has two lines: 16 bytes at offset 0000, then 2 bytes at offset
        // 0010.
        byte[] buf = new byte[18];
        buf[0] = (byte) 0xAB;
        buf[17] = 0x0C;
        Trace.printBuffer(TraceConstants.AGENT_DETAIL, "label", buf);

        assertEquals("Agent: label\n"
                     + "Agent: 0000  ab 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00\n"
                     + "Agent: 0010  00 0c\n", printed());
        // Masking with 0xFF makes the negative byte 0x80 print as "80" rather than with a
        // sign-extended prefix.
        assertEquals("7f 80 0a", Trace.bytesToString(new byte[] { 0x7F, (byte) 0x80, 0x0A }));
    }

    @Test
    public void otherThreadsWaitForAGroupToEnd() throws Exception
    {
        // The other thread's println must wait for the lock held by startGroup, so its line can
        // only come after "second". The lock is reentrant, so the main thread's own println calls
        // inside the group do not block.
        Thread other = new Thread()
        {
            public void run()
            {
                Trace.println(TraceConstants.RVM, "other");
            }
        };
        Trace.startGroup(TraceConstants.AGENT_DETAIL);
        Trace.println(TraceConstants.AGENT_DETAIL, "first");
        other.start();
        // The sleep gives the other thread time to reach the lock and block on it before "second"
        // is printed.
        Thread.sleep(200);
        Trace.println(TraceConstants.AGENT_DETAIL, "second");
        Trace.endGroup(TraceConstants.AGENT_DETAIL);
        other.join();

        assertEquals("Agent: first\nAgent: second\nRemote Volume Mirroring: other\n", printed());
    }
}

/*
 * Every test gets a fresh temporary folder, which the utm.devices property points to before the
 * test runs. LUNs are made by a shell script, and plain zero-filled files are made with
 * RandomAccessFile. The tests cover discovery, echoed transactions and timeouts, interruption,
 * block reads and writes, big-endian byte helpers, SCSI inquiry, OS names for LUNs, and the disk
 * list.
 */
package zaltevo.versioned.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zaltevo.versioned.jrpc.XDRMessageIOV;
import zaltevo.versioned.symbol.ProcedureTimeout;

/**
 * Runs UTMDevice on the SMagent stand-in, with stand-in LUNs made by stubs/make-utm-lun.sh in a
 * fresh devices directory.
 */
public class UTMDeviceTest
{
    @Rule
    public TemporaryFolder m_Devices = new TemporaryFolder();

    @Before
    public void pointTheStandInAtTheDevices()
    {
        // The property is reset before each test because TemporaryFolder gives every test a
        // different root.
        System.setProperty("utm.devices", m_Devices.getRoot().getPath());
    }

    private String makeLUN(String name) throws Exception
    {
        String path = new File(m_Devices.getRoot(), name).getPath();
        // inheritIO sends the script's output to the test's own output. A non-zero exit status
        // fails the test.
        Process maker = new ProcessBuilder("sh", "stubs/make-utm-lun.sh", path).inheritIO().start();
        assertEquals(0, maker.waitFor());
        return path;
    }

    private String makeFile(String name, int length) throws Exception
    {
        File file = new File(m_Devices.getRoot(), name);
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // setLength on a new file gives that many zero bytes.
        raf.setLength(length);
        raf.close();
        return file.getPath();
    }

    private static byte[] bytesOf(XDRMessageIOV message)
    {
        byte[] bytes = new byte[message.getMessageSize()];
        for (int i = 0, done = 0; done < bytes.length; i++)
        {
            byte[] buf = message.getBuffer(i);
            int length = Math.min(buf.length, bytes.length - done);
            System.arraycopy(buf, 0, bytes, done, length);
            done += length;
        }
        return bytes;
    }

    @Test
    public void discoveryActivatesTheGoodLUNsAndSkipsTheRest() throws Exception
    {
        // The assertions below expect the LUNs found in the same order as these letter-prefixed
        // names.
        String lun0 = makeLUN("a-lun0");
        String lun1 = makeLUN("b-lun1");
        String zeros = makeFile("c-zeros", 1024 * 512);
        String offline = makeLUN("d-offline");
        RandomAccessFile raf = new RandomAccessFile(offline, "rw");
        // A single byte 1 is written into an otherwise good LUN at a fixed offset past the first
        // 512 blocks of 512 bytes. Discovery must then skip this LUN.
        raf.seek(512 * 512 + 0x59 + 3);
        raf.write(1);
        raf.close();

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        UTMDeviceDescriptor[] found;
        try
        {
            found = UTMDevice.getAllUTMDevices();
        }
        finally
        {
            // Restoring in finally keeps System.out intact even if discovery throws.
            System.setOut(out);
        }

        // Only the two untouched LUNs are found. The zero-filled file and the altered LUN show up
        // only as "Skipping" lines.
        assertEquals(2, found.length);
        assertEquals(lun0, found[0].getUTMDeviceName());
        assertEquals(lun1, found[1].getUTMDeviceName());
        assertEquals(16, found[1].getUTMTokenLBA());
        String lines = printed.toString();
        assertTrue(lines.contains("UTM device " + lun1 + ": Activating"));
        assertTrue(lines.contains("UTM device " + zeros + ": Skipping"));
        assertTrue(lines.contains("UTM device " + offline + ": Skipping"));
    }

    @Test
    public void aTransactionReturnsTheRequestInOneOrSeveralChunks() throws Exception
    {
        // The descriptor is built directly, with token LBA 16 and 256 blocks per I/O, so discovery
        // is not needed.
        UTMDevice device = new UTMDevice(new UTMDeviceDescriptor(makeLUN("lun0"), 16, 256));
        // Procedure 86 has a timeout of 600 seconds, as ProcedureTimeoutTest checks.
        int timeout = new ProcedureTimeout().getProcTimeout(86);

        XDRMessageIOV small = new XDRMessageIOV();
        small.addFullBuffer("short request".getBytes());
        assertEquals("short request", new String(bytesOf(device.doUTMTransaction(small, timeout))));

        // The i * 7 pattern, taken modulo 256, makes a byte in the wrong place show up as a
        // mismatch.
        byte[] large = new byte[3000];
        for (int i = 0; i < large.length; i++)
        {
            large[i] = (byte) (i * 7);
        }
        XDRMessageIOV request = new XDRMessageIOV();
        request.addFullBuffer(Arrays.copyOf(large, 1000));
        // copyOfRange pads past the end of large, so this buffer holds 2100 bytes, but only 2000
        // of them count. The message size is therefore 3000, and the reply must not contain the
        // padding.
        request.addLastBuffer(Arrays.copyOfRange(large, 1000, 3100), 2000);
        assertArrayEquals(large, bytesOf(device.doUTMTransaction(request, timeout)));

        try
        {
            // A timeout of 0 must fail with an IOException carrying this exact message.
            device.doUTMTransaction(small, 0);
            fail("no timeout");
        }
        catch (IOException e)
        {
            assertEquals("UTMDevice: UTM command timeout", e.getMessage());
        }
        device.close();
    }

    private static void assertInterrupted(UTMDevice device, XDRMessageIOV request) throws Exception
    {
        try
        {
            device.doUTMTransaction(request, 600);
            fail("the interrupt was lost");
        }
        catch (InterruptedIOException e)
        {
            // Thread.interrupted both checks that the interrupt was kept and clears it, so the
            // next step starts with no interrupt pending.
            assertTrue(Thread.interrupted());
        }
    }

    @Test
    public void anInterruptedTransactionStopsAndKeepsTheInterrupt() throws Exception
    {
        UTMDevice device = new UTMDevice(new UTMDeviceDescriptor(makeLUN("lun0"), 16, 256));
        XDRMessageIOV request = new XDRMessageIOV();
        request.addFullBuffer("cancelled".getBytes());

        // Before the command is written
        Thread.currentThread().interrupt();
        assertInterrupted(device, request);

        // While the command is polled: the trace line before the poll delay interrupts
        PrintStream out = System.out;
        // The overridden println runs on the thread that is doing the transaction, so the
        // interrupt lands on that thread. Every line is still passed on to the original stream.
        System.setOut(new PrintStream(out, true)
        {
            public void println(String line)
            {
                if (line.endsWith("Command is still in progress"))
                {
                    Thread.currentThread().interrupt();
                }
                super.println(line);
            }
        });
        try
        {
            assertInterrupted(device, request);
        }
        finally
        {
            System.setOut(out);
        }
        device.close();
    }

    @Test
    public void blocksWrittenThroughOneDeviceReadBackThroughAnother() throws Exception
    {
        // The file has 8 blocks of 512 bytes.
        String path = makeFile("disk", 8 * 512);
        byte[] written = new byte[2 * 512];
        for (int i = 0; i < written.length; i++)
        {
            written[i] = (byte) (i + 3);
        }
        UTMDevice writer = new UTMDevice(path);
        // Two blocks are written starting at block 3, which is bytes 1536 to 2559 of the file.
        writer.write(3, written, 2);
        writer.close();

        byte[] read = new byte[2 * 512];
        UTMDevice reader = new UTMDevice(path, true);
        reader.read(3, read, 2);
        reader.close();

        assertArrayEquals(written, read);
        // A path that does not exist must give false, not an exception.
        assertFalse(UTMDevice.isUTMDevice(new File(m_Devices.getRoot(), "missing").getPath(), new byte[512]));
    }

    @Test
    public void byteHelpersAreBigEndianAndBounded()
    {
        byte[] buf = new byte[6];
        // The value has its top bit set, so the round trip also checks that the sign comes back.
        UTMDevice.intTo4Bytes(0x80A0B0C1, buf, 2);
        assertEquals(0x80A0B0C1, UTMDevice.bytesToInt(buf, 2));
        // Only the low 16 bits, 0x2345, are written, high byte first.
        UTMDevice.intTo2Bytes(0x12345, buf, 0);
        assertArrayEquals(new byte[] { 0x23, 0x45 }, Arrays.copyOf(buf, 2));

        byte[] ascii = new byte[4];
        // Only three bytes fit after offset 1, so "abc" is written and the rest of the string is
        // dropped without an exception.
        UTMDevice.setAsciiBytes("abcdef", ascii, 1);
        assertArrayEquals(new byte[] { 0, 'a', 'b', 'c' }, ascii);

        try
        {
            // Writing 4 bytes from offset 3 needs bytes 3 to 6 of a 6-byte array, so it must
            // throw. Likewise, 2 bytes from offset 5 must throw below.
            UTMDevice.intTo4Bytes(1, buf, 3);
            fail("intTo4Bytes past the end");
        }
        catch (RuntimeException e)
        {
        }
        try
        {
            UTMDevice.intTo2Bytes(1, buf, 5);
            fail("intTo2Bytes past the end");
        }
        catch (RuntimeException e)
        {
        }
    }

    @Test
    public void inquiryOSNamesAndDiskList() throws Exception
    {
        String disk = makeFile("disk", 512);
        String lun = makeFile("target-5", 512);
        UTMDevice device = new UTMDevice(disk);

        byte[] inquiry = new byte[36];
        // A 6-byte inquiry command with an allocation length of 36 in byte 4, run with a timeout
        // of 10.
        device.doSCSIInquiry(new byte[] { 0x12, 0, 0, 0, 36, 0 }, inquiry, 10);
        assertEquals(0, inquiry[0]);
        // Byte 4 is the additional length: 36 bytes in all minus the 5-byte header gives 31.
        assertEquals(31, inquiry[4]);
        // LUN 5 with prefix "target" maps to the file target-5. LUN 6 has no file, so it gives
        // null.
        assertEquals(lun, device.getOSNameForLUN(5, "target", "scsi"));
        assertNull(device.getOSNameForLUN(6, "target", "scsi"));
        device.close();

        // The disk list holds both files in the folder, in name order.
        assertArrayEquals(new String[] { disk, lun }, UTMDevice.nativeGetAllDiskDevices());
    }
}

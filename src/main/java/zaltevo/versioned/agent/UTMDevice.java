/*
 * Talks to a storage LUN through a native library by writing request blocks to it and reading
 * reply blocks back. Static helpers find candidate devices, confirm each one by reading a
 * signature block, and build descriptors holding the token LBA and the maximum I/O block count. An
 * instance opens a native handle and does block reads and writes through it. doUTMTransaction
 * writes a token request to the descriptor's token LBA and reads back the issued token. It then
 * writes the serialized request to the block that token names, polls that block with growing
 * delays until it completes, and collects the reply into an XDRMessageIOV. All instances share the
 * static host-tag counter and the library-loaded flag.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.trace.TraceConstants;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRMessageIOV;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Vector;

public class UTMDevice
{
    /**
     * Stays true until System.loadLibrary returns normally, so a failed load is tried again on the
     * next call to loadAgentLibrary.
     */
    private static boolean m_LoadAgentLibrary = true;
    
    /**
     * Every read and write count is in blocks of this many bytes, and request and reply buffers
     * are sized in whole multiples of it.
     */
    public static final int UTM_BLOCK_SIZE = 512;
    
    // UTM definitions
    public static final String UTM_MAGIC_COOKIE = "|MagicCookieEnablesfeaturesforRAIDManagement| " +
                                                  "|tnemeganaMDIARrofserutaefselbanEeikooCcigaM| " +
                                                  "UTM UTM UTM UTM    MTU MTU MTU MTU $";
    
    /**
     * Placed in the header word at byte 128 of every request block.
     */
    private static final int UTM_SYMBOL_REQUEST                 = 0x00000001;
    /**
     * Written at the command data offset of the token request block; the request payload later
     * overwrites it in the same buffer.
     */
    public final String      UTM_TOKEN_REQUEST_STRING           = "Get UTM Token Value";
    
    /**
     * Becomes the message of every IOException rethrown by open, read and write, so the native
     * exception's own message and cause are not passed on.
     */
    public static final String NATIVE_EXCEPTION = "Native IOException";
    
    /**
     * Length of the pause before the first poll, and the starting value of the poll back-off.
     */
    public static final int    UTM_DEFAULT_WAIT_TIME           = 10;                       // 10 ms.
    /**
     * Added to the poll delay after each in-progress reply, so the delays run 10, 210, 410 ms and
     * so on until capped.
     */
    private static final int   UTM_DEFAULT_WAIT_TIME_INCREMENT = 200;                      // 200 ms.
    private static final int   UTM_DEFAULT_MAX_POLL_DELAY      = 5 * 1000;                 // 5 seconds
    /**
     * Budget for controller-not-ready retries, counted only in sleeps of UTM_NOT_READY_SLEEP_TIME,
     * which allows 120 retries before the timeout.
     */
    private static final int   UTM_NOT_READY_TIMEOUT           = 120000;                   // 120 seconds.
    private static final int   UTM_NOT_READY_SLEEP_TIME        = 1000;                     // 1 second.
    /**
     * Cap on one continuation read of reply data: 256 blocks, which is 131072 bytes.
     */
    private static final int   UTM_MAX_BYTES_TO_READ           = 256 * UTM_BLOCK_SIZE;
    
    /**
     * Request block layout in bytes, written as a 4-byte word index times 4: cookie at 0, header
     * at 128, length at 132, host tag at 160, LUN at 164, command data at 184.
     */
    private static final int WRITE_MAGIC_COOKIE_OFFSET     = 0 * 4;
    private static final int WRITE_HEADER_OFFSET           = 32 * 4;
    private static final int WRITE_LENGTH_OFFSET           = 33 * 4;
    public static final int  WRITE_HOST_TAG_OFFSET         = 40 * 4;
    public static final int  WRITE_LUN_NUMBER_OFFSET       = 41 * 4;
    public static final int  WRITE_COMMAND_DATA_OFFSET     = 46 * 4;
    
    /**
     * Reply block layout: header at 0, host tag at 32, UTM status at 40, SCSI status at 44, data
     * length at 48, data from 52, which leaves 460 data bytes in the first block.
     */
    private static final int READ_HEADER_OFFSET    = 0 * 4;
    private static final int READ_HOST_TAG_OFFSET  = 8 * 4;
    public static final int READ_UTM_STATUS_OFFSET = 10 * 4;
    public static final int READ_SCSI_STATUS_OFFSET = 11 * 4;
    
    private static final int READ_DATA_LENGTH_OFFSET = 12 * 4;
    private static final int READ_DATA_OFFSET = 13 * 4;
    
    /**
     * In the token reply the token sits where reply data begins, at byte 52.
     */
    public static final int  UTM_TOKEN_VALUE_OFFSET         = 13 * 4;
    
    /**
     * The signature is read from LBA 512, because this reuses the block size value as a block
     * number.
     */
    private static final int UTM_SIGNATURE_BLOCK         = UTM_BLOCK_SIZE;
    private static final int UTM_SIGNATURE_STRING_OFFSET = 13 * 4;
    /**
     * Fields in the signature block read as 4-byte big-endian ints at bytes 89–92, 93–96 and
     * 97–100; they are not word aligned.
     */
    private static final int UTM_LUN_STATUS_OFFSET = 0x59;
    public static final int  UTM_TOKEN_ACCESS_LBA_OFFSET    = 0x5D;
    private static final int UTM_MAX_IO_BLOCKS_OFFSET       = 0x61;

    private static final String UTM_SIGNATURE_STRING = "Universal Transport Mechanism LUN";

    /**
     * Checked by doUTMTransaction only to trace it; an error status still fails the completion
     * test because it equals neither 0 nor 1.
     */
    private static final int UTM_ERROR_MASK              = 0x80000000; // Bit 31 of UTM Status
    public static final int  UTM_COMPLETE                = 0x00000000;
    private static final int UTM_IN_PROGRESS             = 0x00000001;
    private static final int UTM_TOKEN_ISSUED            = 0x00000002;
    private static final int UTM_TOKEN_REQUESTED         = 0x00000003;
    /**
     * Compared at the SCSI status offset, so sharing the value 2 with UTM_TOKEN_ISSUED, which is
     * read at the UTM status offset, causes no clash.
     */
    private static final int UTM_SCSI_CHECK_CONDITION = 0x00000002;
    
    /**
     * Shared by all instances and advanced only in the synchronized generateHostTag, so the first
     * tag is 1.
     */
    private static int m_HostTag = 0;
    
    /**
     * Poll back-off state; doUTMTransaction resets it on each attempt, and m_MaxWaitTime is the
     * transport timeout converted from seconds to milliseconds.
     */
    private int m_WaitTime = 0;         // in milliseconds
    private int m_WaitTimeTotal = 0;    // in milliseconds
    private int m_MaxWaitTime = 0;      // in milliseconds
    
    /**
     * -1 means no handle is open; close sets it back to -1.
     */
    private int m_Handle = -1;
    
    /**
     * Only the descriptor constructor sets this, and doUTMTransaction reads the token LBA from it,
     * so transactions need an instance built that way.
     */
    private UTMDeviceDescriptor m_UTMDeviceDescriptor = null;
    
    public UTMDevice(UTMDeviceDescriptor utmDevDesc) throws IOException
    {
        loadAgentLibrary();
        
        m_UTMDeviceDescriptor = utmDevDesc;
        // Opens by the descriptor's device name and keeps the descriptor for later transactions.
        m_Handle = nativeOpen(m_UTMDeviceDescriptor.getUTMDeviceName());
        
        Trace.println(TraceConstants.AGENT, "UTMDevice: Opened device " + m_UTMDeviceDescriptor.getUTMDeviceName() + ": handle "
                      + m_Handle);
    }
    
    public UTMDevice(String UTMDeviceName) throws IOException
    {
        loadAgentLibrary();
        m_UTMDeviceDescriptor = null;
        m_Handle = nativeOpen(UTMDeviceName);
    }
    
    /**
     * useOpenx chooses the native open entry point; in both cases no descriptor is kept.
     */
    public UTMDevice(String UTMDeviceName, boolean useOpenx) throws IOException
    {
        loadAgentLibrary();
        m_UTMDeviceDescriptor = null;
        if (useOpenx)
        {
            m_Handle = nativeOpenx(UTMDeviceName);
        }
        else
        {
            m_Handle = nativeOpen(UTMDeviceName);
        }
    }
    
    //Most significant byte first
    public static int bytesToInt(byte[] bytesInput, int start)
    {	
    	int result = 0;
    	int tmp = 0;
        
        if( (bytesInput.length - start) < 4 )
            throw new RuntimeException("UTMDevice.bytesToInt() called with startPosition=" + start + " and a buffer of length " + bytesInput.length );
        
    	for(int i = start + 3, shift = 0; i >= start; i--,shift += 8){
    		// Masking with 0xff stops sign extension, so byte -1 adds 255 rather than -1; the
    		// shifted bytes never overlap, so += works like OR.
    		tmp =((0xff) & bytesInput[i]);  //this avoid the negative numbers
    		result += tmp << shift;
    	}
    	
    	return result;
    }
    
    public void close()
    {
        Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: Closing handle " + m_Handle);
        // The native close runs on whatever handle is current, and the field is then marked
        // closed.
        nativeClose(m_Handle);
        m_Handle = -1;
    }
    
    /**
     * Copies the message's buffers in order into buf from startPosition until getMessageSize bytes
     * are copied, so the last buffer may be cut short. For example, size 700 with 512-byte buffers
     * copies 512 bytes and then 188. The caller must size buf; doUTMTransaction does this through
     * blocksToSend.
     */
    private void copyXDRMessage(XDRMessageIOV message, byte[] buf, int startPosition)
    {
        int currentPosition = 0;
        int bytesRead       = 0;
        byte[] b            = null;
        
        int messageSize = message.getMessageSize();
        
        int i = 0;
        while (currentPosition < messageSize)
        {
            b = message.getBuffer(i++);
            
            bytesRead = Math.min(b.length, messageSize - currentPosition);
            
            System.arraycopy(b, 0, buf, currentPosition + startPosition, bytesRead);
            currentPosition += bytesRead;
        }
    }
    
    public void doSCSIInquiry(byte[] cdb, byte[] buf, int timeout) throws IOException, NoSuchAlgorithmException
    {
        nativeDoSCSIInquiry(m_Handle, cdb, buf, timeout);
    }
    
    /**
     * Runs one UTM request and returns the reply. The whole token/write/poll sequence is repeated
     * while the SCSI status reports a check condition, for up to 120 s in total. Other failures
     * throw IOException. An interrupt during a pause throws InterruptedIOException and leaves the
     * thread interrupted.
     */
    public XDRMessageIOV doUTMTransaction(XDRMessageIOV in, int transportTimeout) throws IOException, RPCError
    {
        XDRMessageIOV out       = null;
        byte[] readBuffer       = new byte[UTM_BLOCK_SIZE];
        byte[] buf              = null;
        int i = 0;
        int bytesToRead    = 0;
        int utmStatus      = 0;
        int tokenLBA       = 0;
        int tokenValue     = 0;
        int hostTag        = 0;
        int inputLength    = 0;
        int dataLength     = 0;
        int dataLengthLeft = 0;
        int controllerNotReadyElapsedTime = 0;
        boolean controllerReady = false;
        
        // Actual command wait time for UTM total time out are all measured in milliseconds
        m_MaxWaitTime = transportTimeout * 1000;
        
        loadAgentLibrary();

        // Each pass requests a new token and new host tags and rebuilds the whole request; a pass
        // repeats only when the poll loop sees a check condition.
        do   // Retry the UTM Transaction if lun is not ready
        {
            // Allocate space for address block
            // The number of blocks we must allocate is determined by the size of the
            // request + the size of an address block. We round up.
            inputLength = in.getMessageSize();
            // Rounds the header plus payload up to whole blocks. For example, inputLength 400
            // gives (184+400+511)/512 = 2 blocks (1024 bytes), and inputLength 0 still gives 1
            // block.
            int blocksToSend = (WRITE_COMMAND_DATA_OFFSET + inputLength + UTM_BLOCK_SIZE - 1) / UTM_BLOCK_SIZE;
            buf = new byte[blocksToSend * UTM_BLOCK_SIZE];
            
            //Clear header
            for (i = 0; i < WRITE_COMMAND_DATA_OFFSET; i++)
            {
                buf[i] = 0;
            }
            
            intTo4Bytes(UTM_SYMBOL_REQUEST, buf, WRITE_HEADER_OFFSET);
            UTMDevice.setAsciiBytes(UTM_MAGIC_COOKIE, buf, WRITE_MAGIC_COOKIE_OFFSET);
            
            // Create Host tag, which is a one time use only command id.
            hostTag = UTMDevice.generateHostTag();
            // This first tag goes only into the token request.
            intTo4Bytes(hostTag, buf, UTMDevice.WRITE_HOST_TAG_OFFSET);
            
            //Add the UTM_TOKEN REQUEST STRING
            UTMDevice.setAsciiBytes(UTM_TOKEN_REQUEST_STRING, buf, WRITE_COMMAND_DATA_OFFSET);
            
            // The first block is the target LBA block
            tokenLBA = m_UTMDeviceDescriptor.getUTMTokenLBA();
            
            // Write truncated UTM request serializable block to token LBA.
            Trace.startGroup(TraceConstants.AGENT_DETAIL);
            Trace.printf(TraceConstants.AGENT_DETAIL, "UTMDevice: Issuing the token write command to block 0x%x", new Integer(tokenLBA));
            Trace.printBuffer(TraceConstants.AGENT_DETAIL, "", buf);
            Trace.endGroup(TraceConstants.AGENT_DETAIL);
            
            // Only the first block goes to the token LBA, carrying cookie, header, tag and the
            // token request string.
            write(tokenLBA, buf, 1); // Write just one block
            
            Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: Token write complete");
            
            // Read the Token from LBA specified
            read(tokenLBA, readBuffer, 1); // Read just 1 block
            
            Trace.startGroup(TraceConstants.AGENT_DETAIL);
            Trace.printf(TraceConstants.AGENT_DETAIL, "UTMDevice: Issued the token read command to block 0x%x", new Integer(tokenLBA));
            Trace.printBuffer(TraceConstants.AGENT_DETAIL, "", readBuffer);
            Trace.endGroup(TraceConstants.AGENT_DETAIL);
            
            // Verify that a token was issued
            utmStatus = UTMDevice.bytesToInt(readBuffer, READ_UTM_STATUS_OFFSET);
            // Any status other than token-issued aborts with no retry, even inside the not-ready
            // loop.
            if (utmStatus != UTM_TOKEN_ISSUED)
            {
                Trace.printf(TraceConstants.AGENT, "UTMDevice: No token issued, UTM Status = 0x%x", new Integer(utmStatus));
                throw new IOException("UTMDevice: No token issued, UTM Status = " + utmStatus);
            }
            
            // The token is the LBA used both for the full request write and for every reply read
            // that follows.
            tokenValue = UTMDevice.bytesToInt(readBuffer, UTM_TOKEN_VALUE_OFFSET);
            Trace.printf(TraceConstants.AGENT, "UTMDevice: Obtained token = 0x%x", new Integer(tokenValue));
            
            // Fill out the command data block...
            hostTag = UTMDevice.generateHostTag();
            // A fresh tag replaces the token request's tag, and the poll loop checks replies
            // against this one. The payload copy that follows then overwrites the request string
            // from byte 184, and the 2-byte length at 132 keeps only the low 16 bits of
            // inputLength.
            UTMDevice.intTo4Bytes(hostTag, buf, WRITE_HOST_TAG_OFFSET);
            
            // copy it into the buffer
            copyXDRMessage(in, buf, WRITE_COMMAND_DATA_OFFSET);
            
            // Write patched the length
            UTMDevice.intTo2Bytes(inputLength, buf, WRITE_LENGTH_OFFSET);

            // Write complete block to obtained token LBA.
            Trace.startGroup(TraceConstants.AGENT_DETAIL);
            Trace.printf(TraceConstants.AGENT_DETAIL, "UTMDevice: Issuing the write command to token 0x%x", new Integer(tokenValue));
            Trace.printBuffer(TraceConstants.AGENT_DETAIL, "", buf);
            Trace.endGroup(TraceConstants.AGENT_DETAIL);
            // Writes every block of buf, starting at the token LBA.
            write(tokenValue, buf, blocksToSend);
            Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: Write command complete");
            
            try
            {
                Thread.sleep(UTM_DEFAULT_WAIT_TIME);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("UTMDevice: UTM command interrupted");
            }
            
            // Sets the back-off so the first readRetryWait sleeps 10 ms; the total already counts
            // the 10 ms pause above.
            m_WaitTime = UTM_DEFAULT_WAIT_TIME;
            m_WaitTimeTotal = UTM_DEFAULT_WAIT_TIME;
            
            // Poll the UTM reply block until it changes to UTM_COMPLETE
            // in the mean time, check to make sure that someone else doesn't access the token LBA.
            for (;;)
            {
                // After the loop, readBuffer holds the final reply block, which the code after the
                // loop decodes for data length and first data.
                read(tokenValue, readBuffer, 1);
                
                Trace.startGroup(TraceConstants.AGENT_DETAIL);
                Trace.printf(TraceConstants.AGENT_DETAIL, "UTMDevice: Read block 0x%x", new Integer(tokenValue));
                Trace.printBuffer(TraceConstants.AGENT_DETAIL, "", readBuffer);
                Trace.endGroup(TraceConstants.AGENT_DETAIL);
                
                // The check condition is tested before the host tag, so a not-ready reply restarts
                // the transaction instead of failing the tag check.
                if (UTMDevice.bytesToInt(readBuffer, READ_SCSI_STATUS_OFFSET) == UTM_SCSI_CHECK_CONDITION)
                {
                    // Controller not ready: retry the whole transaction after a pause
                    controllerReady = false;
                    
                    /*
                     * Are we within the wait time?
                     */
                    
                    if (controllerNotReadyElapsedTime < UTM_NOT_READY_TIMEOUT)
                    {
                        try
                        {
                            Thread.sleep(UTM_NOT_READY_SLEEP_TIME);
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("UTMDevice: UTM command interrupted");
                        }
                        
                        // Elapsed time counts only these sleeps, not I/O or polling time.
                        controllerNotReadyElapsedTime += UTM_NOT_READY_SLEEP_TIME;
                        
                        Trace.println(TraceConstants.AGENT, "UTMDevice: Controller Not Ready, retry the command");
                        // Leaves the poll loop with controllerReady false, so the do-while starts
                        // the transaction over.
                        break;
                    }
                    
                    /*
                     * We can't wait any longer, we timed out.
                     */
                    else
                    {
                        // Posts a localized not-ready message for the user before failing.
                        AgentServer.appendMessage(0, AgentResource.getString("CONTROLLER_NOT_READY"));
                        throw new IOException("UTMDevice: Controller Not Ready TimeOut");
                    }
                }
                
                else
                {
                    controllerReady = true;
                }
                
                // Verify that content is for this host
                if (hostTag != UTMDevice.bytesToInt(readBuffer, READ_HOST_TAG_OFFSET))
                {
                    Trace.printf(TraceConstants.AGENT, "UTMDevice: Host tag mismatch on read of block 0x%x", new Integer(tokenValue));
                    throw new IOException("UTMDevice: Host tag mismatch");
                }
                
                utmStatus = UTMDevice.bytesToInt(readBuffer, READ_UTM_STATUS_OFFSET);
                
                if ((utmStatus & UTM_ERROR_MASK) != 0)
                {
                    // Bit 31 of the status will be a 1 if the status indicates an error as opposed to a positive status.
                    Trace.printf(TraceConstants.AGENT, "UTMDevice: Error bit is set, status = 0x%x", new Integer(utmStatus));
                    
                    // We don't need an exception, rather continue to check if the command succeeded
                }
                
                // This is not an error condition, the UTM_IN_PROGRESS bit is set and we should recheck the status.
                if (utmStatus == UTM_IN_PROGRESS)
                {
                    Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: Command is still in progress");
                    // readRetryWait throws once the transport timeout budget is used up, which
                    // ends the polling.
                    readRetryWait();
                    continue;
                }
                
                if (utmStatus != UTM_COMPLETE)
                {
                    Trace.printf(TraceConstants.AGENT, "UTMDevice: Status = 0x%x, Error bit is not set, but command neither complete nor in progress", new Integer(utmStatus));
                    throw new IOException("UTMDevice: UTM read status = " + utmStatus);
                }
                
                Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: Command is complete.");
                // Leaves with controllerReady true, which ends the do-while.
                break;
            } // end for block to exit if no controller_not_ready status

            Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: Controller ready is " + controllerReady);
        }
        while (controllerReady == false);   // loop to retry the operation if controller not ready

        // The XDR Message to return
        out = new XDRMessageIOV();

        int r = 0;
        // The actual amount of data returned in the overall operation
        dataLength = UTMDevice.bytesToInt(readBuffer, READ_DATA_LENGTH_OFFSET);
        // 460 is correct: 512(block size) - 52(sense data and scsi status data size) = 460
        int readBufferLength = Math.min(dataLength, UTM_BLOCK_SIZE - READ_DATA_OFFSET);  
        
        // The first reply block gives at most 460 data bytes from byte 52. For example, dataLength
        // 100 copies 100 bytes, and the while loop does not run.
        byte [] partialReadBuffer;
        partialReadBuffer = new byte[readBufferLength];

        for(r = 0; r < readBufferLength; r++){   // Just copy the part that interests us.
        	partialReadBuffer[r] = readBuffer[READ_DATA_OFFSET + r];
        }
        
        // The actual remaining data to read
        dataLengthLeft = dataLength - readBufferLength;
        // bytesToRead tracks how many bytes of partialReadBuffer are valid, because that buffer
        // becomes the last buffer.
        bytesToRead = readBufferLength;

        // Each earlier buffer is added as full before the next read replaces it. For example,
        // dataLength 1000 adds 460 bytes; the remaining 540 become 2 blocks (1024 bytes) read from
        // the token LBA, and 540 is passed as the last buffer's length. Every continuation read
        // starts at the token LBA.
        while (dataLengthLeft > 0)
        {
            // Keep adding buffers until we have collected all the data
            out.addFullBuffer(partialReadBuffer); // don't change since is a small amount of memory
            bytesToRead = Math.min(dataLengthLeft, UTM_MAX_BYTES_TO_READ);
            // Determine how many blocks to read...
            int blocksToRead = (bytesToRead + UTM_BLOCK_SIZE - 1) / UTM_BLOCK_SIZE;
            partialReadBuffer = new byte[blocksToRead * UTM_BLOCK_SIZE];

            Trace.println(TraceConstants.AGENT, "UTMDevice: length remaining = " + dataLengthLeft + " bytes, need to read "
                          + blocksToRead + " blocks");

            read(tokenValue, partialReadBuffer, blocksToRead );
            Trace.printBuffer(TraceConstants.AGENT_DETAIL, "UTMDevice: Data read", partialReadBuffer);
            dataLengthLeft -= bytesToRead;
        }

        // The valid count is smaller than the array when the remaining length is not a multiple of
        // the block size.
        out.addLastBuffer(partialReadBuffer, bytesToRead);

        Trace.println(TraceConstants.AGENT, "UTMDevice: Built reply, length " + out.getMessageSize());

        // Return the message
        return out;
    }
    
    /**
     * synchronized on the class so concurrent callers get distinct tags; after Integer.MAX_VALUE
     * the counter wraps to negative values.
     */
    public static synchronized int generateHostTag()
    {
        m_HostTag++;
        return m_HostTag;
    }
    
    /**
     * Returns a UTMDeviceDescriptor for all devices attached to the system that are UTM LUNS
     */
    public static UTMDeviceDescriptor[] getAllUTMDevices() throws IOException
    {
        // One buffer is reused for every candidate, so the token LBA and max blocks are parsed
        // from it before the next isUTMDevice call overwrites it; no candidates gives an empty
        // array.
        byte[] buf          = new byte[UTM_BLOCK_SIZE];
        Vector arrayUTMDevicesVector = new Vector();
        UTMDeviceDescriptor[] arrayUTMDevices = null;
        String[] DeviceCandidates = null;
        int i           = 0;
        int lbaTokenPtr = 0;
        int maxBlocks   = 0;
        Object[] arg    = new Object[2];
        String message          = null;
        String formattedMessage = null;
        
        loadAgentLibrary();
        
        DeviceCandidates = nativeGetAllUTMDeviceCandidates();
        
        Trace.println(TraceConstants.AGENT, "UTMDevice: There are " + DeviceCandidates.length + " Device Candidates");
        
        for (i = 0; i < DeviceCandidates.length; i++)
        {
            // Every candidate, accepted or not, posts a user message formatted from DISPLAY_MSG
            // with the device name and an ACTIVATING or SKIPPING text.
            if (UTMDevice.isUTMDevice(DeviceCandidates[i], buf))
            {
                lbaTokenPtr = UTMDevice.bytesToInt(buf, UTM_TOKEN_ACCESS_LBA_OFFSET);
                Trace.printf(TraceConstants.AGENT, "UTMDevice " + DeviceCandidates[i] + ": Token LBA = 0x%x", new Integer(lbaTokenPtr));
                
                maxBlocks = UTMDevice.bytesToInt(buf, UTM_MAX_IO_BLOCKS_OFFSET);
                Trace.println(TraceConstants.AGENT, "UTMDevice " + DeviceCandidates[i] + ": Max I/O Blocks = " + maxBlocks);
                
                arg[0] = DeviceCandidates[i];
                arg[1] = AgentResource.getString("ACTIVATING");
                
                message = AgentResource.getString("DISPLAY_MSG");
                formattedMessage = MessageFormat.format(message, arg);
                AgentServer.appendMessage(0, formattedMessage);
                
                arrayUTMDevicesVector.addElement(new UTMDeviceDescriptor(DeviceCandidates[i], lbaTokenPtr,
                                                                         maxBlocks));
            }
            else
            {
                arg[0] = DeviceCandidates[i];
                arg[1] = AgentResource.getString("SKIPPING");
                
                message = AgentResource.getString("DISPLAY_MSG");
                formattedMessage = MessageFormat.format(message, arg);
                AgentServer.appendMessage(0, formattedMessage);
            }
        }
        
        Trace.println(TraceConstants.AGENT, "UTMDevice: There are " + arrayUTMDevicesVector.size() + " UTM LUNS");
        arrayUTMDevices = new UTMDeviceDescriptor[arrayUTMDevicesVector.size()];
        arrayUTMDevicesVector.copyInto(arrayUTMDevices);
        
        return arrayUTMDevices;
    }
    
     public String getOSNameForLUN(int lunId, String targetName, String deviceIf)
    {
         Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: calling getOSNameForLUN ");
            return nativeGetOSNameForLUN(lunId, targetName,deviceIf);
    }

    public UTMDeviceDescriptor getUTMDeviceDescriptor()
    {
        return m_UTMDeviceDescriptor;
    }
    
    /**
     * Writes the low 16 bits big-endian, so 300 gives 0x01 0x2C and higher bits are dropped; fewer
     * than 2 bytes of room throws RuntimeException.
     */
    public static void intTo2Bytes(int i, byte[] bufIn, int startPosition)
    {
        if( (bufIn.length - startPosition) < 2 )
            throw new RuntimeException("UTMDevice.intTo2Bytes() called with startPosition=" + startPosition + " and a buffer of length " + bufIn.length );
        
        bufIn[startPosition    ] = (byte) ((i >> 8) & 0xFF);
        bufIn[startPosition + 1] = (byte) (i & 0xFF);
    }
    
    public static void intTo4Bytes(int i, byte[] bufIn, int startPosition)
    {
        //Most significant byte first
        if( (bufIn.length - startPosition) < 4 )
            throw new RuntimeException("UTMDevice.intTo4Bytes() called with startPosition=" + startPosition + " and a buffer of length " + bufIn.length );
        
        // The inverse of bytesToInt: the most significant byte goes first at startPosition.
        bufIn[startPosition    ] = (byte) ((i >> 24) & 0xFF);
        bufIn[startPosition + 1] = (byte) ((i >> 16) & 0xFF);
        bufIn[startPosition + 2] = (byte) ((i >> 8) & 0xFF);
        bufIn[startPosition + 3] = (byte) (i & 0xFF);
    }

    public static boolean isUTMDevice(String strDeviceName, byte[] buf) throws IOException
    {
        UTMDevice utmDevice = null;
        
        // Open device, read first UTM block (signature block)
        try
        {
            // Opens by name and reads one block into the caller's buffer, which must hold at least
            // 512 bytes. An IOException from the open or the read gives false instead of being
            // thrown.
            utmDevice = new UTMDevice(strDeviceName);
            utmDevice.read(UTM_SIGNATURE_BLOCK, buf, 1);
            
            Trace.startGroup(TraceConstants.AGENT_DETAIL);
            Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: Attempted to read Signature Block");
            Trace.printBuffer(TraceConstants.AGENT_DETAIL, "", buf);
            Trace.endGroup(TraceConstants.AGENT_DETAIL);
        }
        catch (IOException e)
        {
            // If the constructor threw, no handle exists and nothing is closed.
            if (null != utmDevice)
            {
                utmDevice.close();
            }
            
            Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: IOException reading device, so device is not a UTM lun");
            return false;
        }
        
        // The device is closed before the checks, so a later false still leaves no handle open.
        utmDevice.close();
        
        // Compare signature against known signature
        // Get signature as a String so we have an easy way to compare with
        // the correct signature
        String sig = null;
        
        // Decodes the 33 bytes from offset 52 with the platform default charset and compares them
        // with the expected text.
        sig = new String(buf, UTM_SIGNATURE_STRING_OFFSET, UTM_SIGNATURE_STRING.length());
        
        Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: Device signature = " + Trace.bytesToString(sig.getBytes()).toUpperCase());
        Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: UTM    signature = " + Trace.bytesToString(UTM_SIGNATURE_STRING.getBytes()).toUpperCase());
        
        if (!sig.equals(UTM_SIGNATURE_STRING))
        {
            return false;
        }
        
        // Check LUN status
        int lunStatus = bytesToInt(buf, UTM_LUN_STATUS_OFFSET);
        
        // A matching signature is still rejected when the LUN status word is nonzero.
        if (lunStatus != 0)
        {
            Trace.println(TraceConstants.AGENT, "UTMDevice " + strDeviceName + ": LUN Status = " + lunStatus + ", skipping");
            return false;
        }
        
        return true;
    }
    

    public static void loadAgentLibrary() // Loads the agent library once
    {

        // Returns without work once a load has succeeded; until then each call tries the load
        // again.
        if (!UTMDevice.m_LoadAgentLibrary)
            return;

        try
        {
            // Just to make sure that whoever needs it, has it!
            Trace.println(TraceConstants.AGENT, "Attempting to load the SMagent library.");
            System.loadLibrary("SMagent");
            Trace.println(TraceConstants.AGENT, "Successfully loaded the SMagent library.");
            UTMDevice.m_LoadAgentLibrary = false;
        }
        catch (Exception e)
        {
            Trace.println(TraceConstants.AGENT, "Error loading library SMagent. Exception was: " + e.getMessage());
        }
    }

    private void readRetryWait() throws IOException
    {
        // The budget is checked before sleeping, so the total can pass it by one delay. For
        // example, with a 1 s timeout the totals go 10, 20, 230, 640, 1250 ms, and the fifth call
        // throws. A timeout of 0 throws on the first call.
        if (m_WaitTimeTotal >= m_MaxWaitTime)
        {
            Trace.println(TraceConstants.AGENT, "UTMDevice: Waited " + m_WaitTimeTotal + " ms but UTM command never completed.");
            throw new IOException("UTMDevice: UTM command timeout");
        }
        
        try
        {
            Thread.sleep(m_WaitTime);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("UTMDevice: UTM command interrupted");
        }
        
        m_WaitTimeTotal += m_WaitTime;
        Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: Waited " + m_WaitTime + " ms. for command to complete, total time " + m_WaitTimeTotal);
        m_WaitTime += UTM_DEFAULT_WAIT_TIME_INCREMENT;
        
        // Caps each single poll delay at 5 seconds.
        if (m_WaitTime > UTM_DEFAULT_MAX_POLL_DELAY)
        {
            m_WaitTime = UTM_DEFAULT_MAX_POLL_DELAY;
        }
    }

    // Jni Native Methods
    
    private native void nativeClose(int handle);
    private native void nativeDoSCSIInquiry(int handle, byte[] cdb, byte[] buf, int maxBytes) throws IOException, NoSuchAlgorithmException;
    private native int  nativeOpen(String deviceName) throws IOException;
    private native int  nativeOpenx(String deviceName) throws IOException;
    private native String  nativeGetOSNameForLUN(int lunId, String targetName, String deviceIf);

    private native void nativeRead (int handle, long lba, byte[] buf, int blockCount) throws IOException;
    

    private native void    nativeWrite(int handle, long lba, byte[] buf, int blockCount) throws IOException;
    
    public static native String[] nativeGetAllDiskDevices() throws IOException;
    
    public static native String[] nativeGetAllUTMDeviceCandidates() throws IOException;
    
    // Interface
    public void open(String pathname) throws IOException
    {
        Trace.println(TraceConstants.AGENT_DETAIL, "UTMDevice: Openning device " + pathname);
        
        try
        {
            // Replaces m_Handle with the new handle; the old value is not closed here.
            m_Handle = nativeOpen(pathname);
        }
        catch (IOException e)
        {
            throw new IOException(NATIVE_EXCEPTION);
        }
    }
    
    public void read (int lba, byte[] buf, int blockCount) throws IOException
    {
        try
        {
            // The int LBA widens to the native long parameter; buf is expected to hold blockCount
            // blocks, as every caller here sizes it.
            nativeRead (m_Handle, lba, buf, blockCount);
            
        }
        catch (IOException e)
        {
            throw new IOException(NATIVE_EXCEPTION);
        }
    }
    
    public static void setAsciiBytes(String input, byte[] buf, int offset)
    {
        //if input < buf, used input.length() 
        //else used remain buf space
        
        int len = input.length();
        
        // Truncates the text to the room left in buf. An offset past the end gives a negative
        // length, so nothing is written, and each char keeps only its low 8 bits.
        if (len + offset  > buf.length)
        {
            len = buf.length - offset;
        }
        
        for (int i = 0; i < len; i++)
        {
            buf[offset + i] = (byte) input.charAt(i);
        }
    }
    
    public void write(int lba, byte[] buf, int blockCount) throws IOException
    {
        try
        {
            // Writes blockCount blocks from buf starting at lba on the current handle.
            nativeWrite(m_Handle, lba, buf, blockCount);

        }
        catch (IOException e)
        {
            throw new IOException(NATIVE_EXCEPTION);
        }
    }
}

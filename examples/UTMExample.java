/*
 * Prints the library's version and build time, then discovers UTM LUNs and exits with status 1 if
 * there are none. It looks up the timeout for the procedure id given in args[0] and sends the
 * bytes of args[1] as a one-buffer request through the first LUN. The reply's buffers are joined
 * into one array and printed as text.
 */
import zaltevo.versioned.agent.UTMDevice;
import zaltevo.versioned.agent.UTMDeviceDescriptor;
import zaltevo.versioned.agent.VersionStamp;
import zaltevo.versioned.jrpc.XDRMessageIOV;
import zaltevo.versioned.symbol.ProcedureTimeout;

/**
 * Plays the agent's part: finds the UTM LUNs and sends one request through the first of them.
 * Arguments: a procedure id and a request text.
 */
public class UTMExample
{
    public static void main(String[] args) throws Exception
    {
        System.out.println("Version " + VersionStamp.getVersion() + ", built " + VersionStamp.getBuildTime());

        UTMDeviceDescriptor[] luns = UTMDevice.getAllUTMDevices();
        if (luns.length == 0)
        {
            System.out.println("No UTM LUN found");
            System.exit(1);
        }

        // Integer.parseInt throws NumberFormatException if args[0] is not a whole number.
        int timeout = new ProcedureTimeout().getProcTimeout(Integer.parseInt(args[0]));
        System.out.println("Timeout: " + timeout + " s");

        UTMDevice device = new UTMDevice(luns[0]);
        XDRMessageIOV request = new XDRMessageIOV();
        request.addFullBuffer(args[1].getBytes());
        XDRMessageIOV reply = device.doUTMTransaction(request, timeout);

        // The loop stops at the reply's counted size, not at the last buffer, because a last
        // buffer can hold more bytes than count. For example, with size 3000 and buffers of 1000
        // and 2100 bytes, it copies 1000 bytes and then 2000.
        byte[] text = new byte[reply.getMessageSize()];
        for (int i = 0, done = 0; done < text.length; i++)
        {
            byte[] buf = reply.getBuffer(i);
            int length = Math.min(buf.length, text.length - done);
            System.arraycopy(buf, 0, text, done, length);
            done += length;
        }
        // The bytes are decoded with the platform default charset, the same charset getBytes used
        // to encode the request.
        System.out.println("Reply: " + new String(text));
        device.close();
    }
}

package zaltevo.versioned.jrpc;

import java.util.Vector;

/**
 * An XDR message held as a list of byte buffers. The message size is the total of the bytes that
 * count: all of a full buffer's, and the first length bytes of a last buffer.
 */
public class XDRMessageIOV
{
    private Vector m_Buffers = new Vector();
    private int m_MessageSize = 0;

    public XDRMessageIOV()
    {
    }

    public void addFullBuffer(byte[] buf)
    {
        addLastBuffer(buf, buf.length);
    }

    /**
     * The buffer is kept whole but only length bytes count: 1000 full bytes plus a 2100-byte
     * buffer with length 2000 make 3000.
     */
    public void addLastBuffer(byte[] buf, int length)
    {
        m_Buffers.addElement(buf);
        m_MessageSize += length;
    }

    public byte[] getBuffer(int i)
    {
        return (byte[]) m_Buffers.elementAt(i);
    }

    public int getMessageSize()
    {
        return m_MessageSize;
    }
}

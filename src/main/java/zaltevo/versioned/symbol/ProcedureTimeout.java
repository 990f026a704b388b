/*
 * Holds a fixed table from integer procedure ids to timeouts in seconds, filled once in the
 * constructor and read only by getProcTimeout. A lookup returns the stored value for a listed id,
 * or the 40-second default for any other id, so callers always get a positive timeout.
 */
package zaltevo.versioned.symbol;

import java.util.Hashtable;

public class ProcedureTimeout
{
    /**
     * Public so callers can compare against it; for example, id 100 is not in the table and gets
     * 40.
     */
    public static final int DEFAULT_PROC_TIMEOUT = 40;
    
    private static final int SIXTY_SEC_PROC_TIMEOUT = 60;
    private static final int NINETY_SEC_PROC_TIMEOUT = 90;
    private static final int TWO_MIN_PROC_TIMEOUT = 120;
    private static final int THREE_MIN_PROC_TIMEOUT = 180;
    private static final int FIVE_MIN_PROC_TIMEOUT = 300;
    private static final int SIX_MIN_PROC_TIMEOUT = 360;
    private static final int NINE_MIN_PROC_TIMEOUT = 540;
    private static final int TEN_MIN_PROC_TIMEOUT = 600;
    /**
     * Keys and values are boxed Integers, and lookups box the id the same way because Hashtable
     * matches keys by equals and hashCode.
     */
    private Hashtable m_Hashtable = null;

    public ProcedureTimeout()
    {
        // Each id is put exactly once; a second put for the same id would replace the earlier
        // timeout without any error.
        m_Hashtable = new Hashtable();
        try
        {
            // procedure id -> timeout in seconds
            m_Hashtable.put(new Integer(36), new Integer(SIXTY_SEC_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(6), new Integer(SIXTY_SEC_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(11), new Integer(SIXTY_SEC_PROC_TIMEOUT));

            m_Hashtable.put(new Integer(7), new Integer(NINETY_SEC_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(9), new Integer(NINETY_SEC_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(53), new Integer(NINETY_SEC_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(51), new Integer(NINETY_SEC_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(44), new Integer(NINETY_SEC_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(22), new Integer(NINETY_SEC_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(109), new Integer(NINETY_SEC_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(110), new Integer(NINETY_SEC_PROC_TIMEOUT));

            m_Hashtable.put(new Integer(49), new Integer(TWO_MIN_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(19), new Integer(TWO_MIN_PROC_TIMEOUT));

            m_Hashtable.put(new Integer(10), new Integer(THREE_MIN_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(50), new Integer(THREE_MIN_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(91), new Integer(THREE_MIN_PROC_TIMEOUT));

            m_Hashtable.put(new Integer(85), new Integer(FIVE_MIN_PROC_TIMEOUT));
            // Id 86 gets ten minutes while id 85 beside it gets five, so each pairing must be
            // checked one by one rather than by group.
            m_Hashtable.put(new Integer(86), new Integer(TEN_MIN_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(3), new Integer(FIVE_MIN_PROC_TIMEOUT));

            m_Hashtable.put(new Integer(17), new Integer(NINETY_SEC_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(18), new Integer(NINE_MIN_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(14), new Integer(SIX_MIN_PROC_TIMEOUT));
            m_Hashtable.put(new Integer(15), new Integer(SIX_MIN_PROC_TIMEOUT));


            m_Hashtable.put(new Integer(24), new Integer(SIXTY_SEC_PROC_TIMEOUT));
        }
        catch (NullPointerException e) {}
    }

    public int getProcTimeout(int procedureId)
    {
        int timeout = 0;
        Integer objTimeout = null;
        // Hashtable never stores null values, so a null here can only mean the id is not in the
        // table.
        objTimeout = (Integer)m_Hashtable.get(new Integer(procedureId));
        if (null != objTimeout)
        {
            timeout = objTimeout.intValue();
        }
        else
        {
            // An unknown id falls through to here; for example, id 0 or a negative id yields 40.
            timeout = DEFAULT_PROC_TIMEOUT;
        }
        return timeout;
    }
}

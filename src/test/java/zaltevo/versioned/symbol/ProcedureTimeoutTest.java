/*
 * Checks that procedure 86 gets its own timeout of 600, and that an unlisted id, 1000, gets
 * DEFAULT_PROC_TIMEOUT.
 */
package zaltevo.versioned.symbol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProcedureTimeoutTest
{
    @Test
    public void listedIdsGetTheirOwnTimeoutAndOthersTheDefault()
    {
        ProcedureTimeout timeouts = new ProcedureTimeout();

        assertEquals(600, timeouts.getProcTimeout(86));
        assertEquals(ProcedureTimeout.DEFAULT_PROC_TIMEOUT, timeouts.getProcTimeout(1000));
    }
}

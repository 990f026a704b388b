/*
 * Holds fixed build-time and version strings, which two static getters return unchanged.
 */
package zaltevo.versioned.agent;

public class VersionStamp
{
    private static String m_BuildTime = "Wed Mar 20 00:58:59 GMT+00:00 2002";
    private static String m_Version = "08.20.45.00";

    public static String getBuildTime()
    {
        return m_BuildTime;
    }

    public static String getVersion()
    {
        return m_Version;
    }
}

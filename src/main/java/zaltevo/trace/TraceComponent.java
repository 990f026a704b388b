package zaltevo.trace;

/**
 * One trace component: its id, the name its lines are logged under and its description.
 */
public class TraceComponent
{
    /**
     * Only the log name is read back; the id and description have no getter.
     */
    private int m_Id;
    private String m_LogName;
    private String m_Description;

    public TraceComponent(int id, String logName, String description)
    {
        m_Id = id;
        m_LogName = logName;
        m_Description = description;
    }

    public String getLogName()
    {
        return m_LogName;
    }
}

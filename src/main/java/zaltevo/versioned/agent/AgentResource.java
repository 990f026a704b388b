package zaltevo.versioned.agent;

import java.util.ResourceBundle;

/**
 * The agent's display strings, from AgentStrings.properties beside this class.
 */
public class AgentResource
{
    /**
     * Loaded once at class initialization; getString throws MissingResourceException for an
     * unknown key.
     */
    private static ResourceBundle m_Bundle = ResourceBundle.getBundle("zaltevo.versioned.agent.AgentStrings");

    public static String getString(String key)
    {
        return m_Bundle.getString(key);
    }
}

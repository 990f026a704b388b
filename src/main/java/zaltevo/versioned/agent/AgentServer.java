package zaltevo.versioned.agent;

/**
 * The agent's message log.
 */
public class AgentServer
{
    /**
     * Prints the message as one line on standard output.
     */
    public static void appendMessage(int type, String message)
    {
        // The type is ignored; every message prints the same way.
        System.out.println(message);
    }
}

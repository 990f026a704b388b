package zaltevo.versioned.jrpc;

/**
 * An error in a remote procedure call.
 */
public class RPCError extends Exception
{
}

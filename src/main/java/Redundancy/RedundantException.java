/*
 * Checked exception that carries only a message, passed to Exception's constructor.
 */
package Redundancy;

public class RedundantException
        extends Exception
{
    public RedundantException(String message)
    {
        super(message);
    }
}

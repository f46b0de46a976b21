/*
 * Stand-in for org.log4j.Category (the early log4j bundled with jcq2k): the
 * logger Icq2k uses (getInstance, info, error). It hands on to java.util.logging,
 * to the java.util.logging.Logger of the same name.
 */
package org.log4j;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Category
{
    private final Logger logger;

    private Category(String name)
    {
        logger = Logger.getLogger(name);
    }

    public static Category getInstance(String name)
    {
        return new Category(name);
    }

    public void info(Object message)
    {
        logger.info(String.valueOf(message));
    }

    public void error(Object message, Throwable t)
    {
        logger.log(Level.SEVERE, String.valueOf(message), t);
    }
}

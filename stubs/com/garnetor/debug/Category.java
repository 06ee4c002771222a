/*
 * Stand-in for the com.garnetor.debug logging library, which no registry serves. It has only the
 * members this project calls and hands each message on to java.util.logging.
 */
package com.garnetor.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Category {

    protected Logger logger;

    protected Category(String name) {
        logger = Logger.getLogger(name);
    }

    public static Category getCategory(String name) {
        return new Category(name);
    }

    public void error(Object message, Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(message), t);
    }
}

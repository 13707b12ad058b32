/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.adventnet.mickey3.np;

public class NoSuchColumnException extends RuntimeException{

    public NoSuchColumnException(String message){
        super(message);
    }
}

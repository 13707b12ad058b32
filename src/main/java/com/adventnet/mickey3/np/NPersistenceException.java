/*
 * Checked persistence exception offering message-only, cause-only and message-plus-cause
 * constructors.
 */
package com.adventnet.mickey3.np;

public class NPersistenceException extends Exception{
    public NPersistenceException(String message){
        super(message);
    }
    public NPersistenceException(Throwable cause){
        super(cause);
    }
    public NPersistenceException(String message , Throwable cause){
        super(message, cause);
    }
}

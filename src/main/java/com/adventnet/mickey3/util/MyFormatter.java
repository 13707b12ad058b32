/*
 * Formats each log record as its bare message followed by a newline.
 */
package com.adventnet.mickey3.util;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class MyFormatter extends Formatter
 {
  public String format(LogRecord record)
    {
     return record.getMessage() + "\n";
    }

 }

package com.adventnet.mickey3;

/**
 * Converts one input value into an output value; the input and output types are independent.
 */
public interface Transformer<I, O> {
  public O transform(I input) ;
}

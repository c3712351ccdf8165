/*
 * A Runnable for incoming sentences with an extra end() method.
 */
package com.obmelio.core.network;

public interface IProcessIncomingSentences extends Runnable {
    void end();
}

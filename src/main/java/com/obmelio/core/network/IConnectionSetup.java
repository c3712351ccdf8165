/*
 * Performs registration over the given stream provider and returns a boolean result.
 */
package com.obmelio.core.network;

public interface IConnectionSetup {

    boolean performRegistration(IProvideStreams streamProvider);
}

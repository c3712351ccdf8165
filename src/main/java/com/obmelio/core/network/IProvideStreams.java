/*
 * Exposes a buffered input and output stream pair, the type IConnectionSetup.performRegistration
 * takes.
 */
package com.obmelio.core.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

public interface IProvideStreams {

    BufferedInputStream getInputStream();
    BufferedOutputStream getOutputStream();

}

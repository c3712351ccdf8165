/*
 * Declares a logger whose methods each take a tag and a message, plus a no-argument tidy().
 */
package com.obmelio.core.logging;

public interface ILogger {

    void d(String tag, String message);
    void v(String tag, String message);
    void i(String tag, String message);
    void w(String tag, String message);
    void e(String tag, String message);
    void wtf(String tag, String message);
    void tidy();
    
}

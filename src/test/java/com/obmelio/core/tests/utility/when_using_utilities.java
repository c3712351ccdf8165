/*
 * Holds a JUnit test that builds two numeric strings from integers and asserts nothing.
 */
package com.obmelio.core.tests.utility;

import org.junit.Test;

public class when_using_utilities {

    @Test
    public void encrypt_password_inverts_given_string() {
        String unicode = Integer.toString(1065);
        String international = Integer.toString(32266);
    }

}

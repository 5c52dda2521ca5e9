/*
 * Lies outside com.example and calls Calculator.divide, so a test reaches it only indirectly.
 */
package org.lib;

import com.example.calc.Calculator;

public class Runner {
    public static int run(Calculator calculator) {
        return calculator.divide(4, 2);
    }
}

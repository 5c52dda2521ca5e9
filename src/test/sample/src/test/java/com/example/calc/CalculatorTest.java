/*
 * Test class for the sample whose methods carry no @Test and each call one sample method, testRun
 * going through Runner. testMemory carries a display name instead of its method name.
 */
package com.example.calc;

import org.junit.jupiter.api.DisplayName;

public class CalculatorTest {
    public void testAdd() {
        new Calculator("c").add(1, 2);
    }

    public void testDivide() {
        new Calculator("c").divide(4, 2);
    }

    @DisplayName("stores in memory")
    public void testMemory() {
        new Calculator.Memory().store(3);
    }

    public void testShift() {
        new Shapes.Circle.Center().shift(1);
    }

    public void testRun() {
        org.lib.Runner.run(new Calculator("c"));
    }
}

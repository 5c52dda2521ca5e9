package com.example.calc;

/**
 * Tests assert line numbers in this file: the constructor at 6..8, add at 10..13 and divide at
 * 15..18. Moving lines breaks them.
 */
public class Calculator {
    private final String name;

    public Calculator(String name) {
        this.name = name;
    }

    public int add(int a, int b) {
        int sum = a + b;
        return Operations.record(a, b);
    }

    public int divide(int a, int b) {
        char symbol = '/';
        return a / b;
    }

    public static class Memory {
        private int stored;

        public void store(int value) {
            stored = value;
        }
    }
}

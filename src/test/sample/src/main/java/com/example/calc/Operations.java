/*
 * Static method called from Calculator.add that counts calls and returns the sum.
 */
package com.example.calc;

public class Operations {
    private static int count;

    public static int record(int a, int b) {
        count++;
        int sum = a + b;
        return sum;
    }
}

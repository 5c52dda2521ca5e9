/*
 * Nested static classes give tests a deeply nested method, Center.shift, and the local class
 * Factor gives them a method, times, inside scale.
 */
package com.example.calc;

public class Shapes {
    public static class Circle {
        public static class Center {
            public int shift(int d) {
                return d * 2;
            }
        }
    }

    public static int scale(int d) {
        class Factor {
            int times(int x, int y) {
                return x * y;
            }
        }
        return new Factor().times(d, 3);
    }
}

package com.example.calc;

public class Shapes {
    public static class Circle {
        public static class Center {
            public int shift(int d) {
                return d * 2;
            }
        }
    }
}

/*
 * Enum whose constants have bodies, so each apply compiles into its own class, Op$1 and Op$2.
 */
package com.example.calc;

public enum Op {
    PLUS {
        public int apply(int a, int b) {
            return a + b;
        }
    },
    MINUS {
        public int apply(int a, int b) {
            return a - b;
        }
    };

    public abstract int apply(int a, int b);
}

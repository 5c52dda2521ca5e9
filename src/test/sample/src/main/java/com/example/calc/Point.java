/*
 * Record with one added method, sum, over its two components.
 */
package com.example.calc;

public record Point(int x, int y) {
    public int sum() {
        return x + y;
    }
}

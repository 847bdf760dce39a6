/*
 * Checks that Arithmetic.evaluate returns results as strings and returns null for anything it
 * cannot compute.
 */
package com.tools.calc.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ArithmeticTest {
    @Test fun precedenceLeftToRightDecimalsAndALeadingMinus() {
        assertEquals("14", Arithmetic.evaluate("2+3*4"))
        // 8-3-2 gives 3 and 8/4/2 gives 1, so equal operators group left to right, and whole
        // results print with no decimal part.
        assertEquals("3", Arithmetic.evaluate("8-3-2"))
        assertEquals("1", Arithmetic.evaluate("8/4/2"))
        assertEquals("0.3", Arithmetic.evaluate("0.1+0.2"))
        assertEquals("3.5", Arithmetic.evaluate("7/2"))
        assertEquals("0.3333333333333333", Arithmetic.evaluate("1/3"))
        assertEquals("-3", Arithmetic.evaluate("-5+2"))
    }

    @Test fun malformedInputAndDivisionByZeroGiveNoResult() {
        // A minus placed right after another operator counts as malformed.
        listOf("", "1+", "*2", "1..2", ".", "2--1", "5/0", "1/0.0").forEach { assertNull(it, Arithmetic.evaluate(it)) }
    }
}

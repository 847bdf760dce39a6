/*
 * Checks PasswordGen.generate over every mix of four character classes, which classOf numbers as
 * upper, lower, digit and other.
 */
package com.tools.calc.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PasswordGenTest {
    private fun classOf(c: Char) = when (c) {
        in 'A'..'Z' -> 0
        in 'a'..'z' -> 1
        in '0'..'9' -> 2
        else -> 3
    }

    @Test fun lengthEachEnabledClassPresentEachDisabledAbsentAllOffEmpty() {
        // Masks 1 to 15 cover each nonempty set of classes, and bit k turns on class k in the
        // order of the Options arguments. Each mask gets 50 draws, and each draw must contain
        // exactly the enabled classes.
        for (mask in 1 until 16) {
            val on = List(4) { mask shr it and 1 == 1 }
            repeat(50) {
                val pw = PasswordGen.generate(PasswordGen.Options(8, on[0], on[1], on[2], on[3]))
                assertEquals(8, pw.length)
                assertEquals(pw, on, List(4) { k -> pw.any { classOf(it) == k } })
            }
        }
        val symbols = List(20) { PasswordGen.generate(PasswordGen.Options(40, false, false, false, true)) }
        // Across 20 all-symbol passwords, each of these four symbols must appear at least once.
        assertTrue(symbols.joinToString("").toSet().containsAll("!@#$".toSet()))
        assertEquals("", PasswordGen.generate(PasswordGen.Options(16, false, false, false, false)))
    }
}

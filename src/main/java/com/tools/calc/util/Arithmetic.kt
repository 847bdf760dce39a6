/*
 * A recursive-descent parser with a shared cursor. product() reads numbers joined by * and /, and
 * the outer loop joins products with + and -, which gives * and / their precedence. Any parse
 * failure returns null all the way out. For example, "12+3*4" reads 12, then the product 3*4 = 12,
 * giving 24.
 */
package com.tools.calc.util

import java.math.BigDecimal
import java.math.MathContext

/**
 * The calculator's arithmetic over the typed text: + - * /, with * and / before + and -, left to
 * right, decimals and a leading minus.
 */
object Arithmetic {
    /** The result as the display shows it, or null for a malformed expression or a division by zero. */
    fun evaluate(expr: String): String? {
        var pos = 0

        // Reads the longest run of digits and dots. "1.2.3" doesn't parse and yields null, and so
        // does a trailing operator as in "3+".
        fun number(): BigDecimal? {
            val start = pos
            while (pos < expr.length && (expr[pos] in '0'..'9' || expr[pos] == '.')) pos++
            return expr.substring(start, pos).toBigDecimalOrNull()
        }

        fun product(): BigDecimal? {
            var v = number() ?: return null
            while (pos < expr.length && (expr[pos] == '*' || expr[pos] == '/')) {
                val op = expr[pos++]
                val r = number() ?: return null
                // A zero divisor makes the whole evaluate return null. Quotients are rounded to 16
                // significant digits, so 1/3 gives 0.3333333333333333.
                v = when {
                    op == '*' -> v.multiply(r)
                    r.signum() == 0 -> return null
                    else -> v.divide(r, MathContext.DECIMAL64)
                }
            }
            return v
        }

        // Only the first product is negated: "-3*2+1" reads 6, negates it to -6, then adds 1 for
        // -5.
        val negative = expr.startsWith("-")
        if (negative) pos = 1
        var v = product()?.let { if (negative) it.negate() else it } ?: return null
        while (pos < expr.length && (expr[pos] == '+' || expr[pos] == '-')) {
            val op = expr[pos++]
            val r = product() ?: return null
            v = if (op == '+') v.add(r) else v.subtract(r)
        }
        // Anything left unread (a stray character) makes the whole expression malformed.
        if (pos != expr.length) return null
        // stripTrailingZeros turns 100 into 1E+2, which toPlainString prints back as "100"; 2.50
        // shows as "2.5".
        return v.round(MathContext.DECIMAL64).stripTrailingZeros().toPlainString()
    }
}

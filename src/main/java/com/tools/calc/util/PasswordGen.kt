/*
 * Builds a password by drawing every character with SecureRandom from the union of the enabled
 * character sets. It then overwrites one distinct random position per enabled set with a character
 * from that set.
 */
package com.tools.calc.util

import java.security.SecureRandom

/** Random passwords for the 生成器 tab. */
object PasswordGen {
    data class Options(
        val length: Int,
        val upper: Boolean,
        val lower: Boolean,
        val digit: Boolean,
        val symbol: Boolean,
    )

    private const val UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val LOWER = "abcdefghijklmnopqrstuvwxyz"
    private const val DIGIT = "0123456789"
    private const val SYMBOL = "!@#$%^&*-_=+?"

    /**
     * One shared SecureRandom serves every draw.
     */
    private val rng = SecureRandom()

    /**
     * Exactly [Options.length] characters from the enabled classes, with at least one of each;
     * "" when every class is off.
     */
    fun generate(o: Options): String {
        val classes = listOfNotNull(
            UPPER.takeIf { o.upper }, LOWER.takeIf { o.lower },
            DIGIT.takeIf { o.digit }, SYMBOL.takeIf { o.symbol },
        )
        if (classes.isEmpty()) return ""
        val all = classes.joinToString("")
        val out = CharArray(o.length) { all[rng.nextInt(all.length)] }
        // One character of each class goes to its own randomly chosen position.
        val positions = out.indices.shuffled(rng)
        classes.zip(positions).forEach { (chars, at) -> out[at] = chars[rng.nextInt(chars.length)] }
        return String(out)
    }
}

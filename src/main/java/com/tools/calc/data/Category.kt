/*
 * Fixed set of categories, each carrying a display label.
 */
package com.tools.calc.data

enum class Category(val label: String) {
    ACCOUNT("账号密码"),
    APIKEY("API 密钥"),
    SERVER("服务器凭据");

    companion object {
        /**
         * Matches the exact constant name; a null or unknown name falls back to ACCOUNT.
         */
        fun of(name: String?): Category = entries.firstOrNull { it.name == name } ?: ACCOUNT
    }
}

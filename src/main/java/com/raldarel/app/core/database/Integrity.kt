/*
 * Enumerates three integrity outcomes, keeping UNVERIFIED apart from VALID and CORRUPT.
 */
package com.raldarel.app.core.database

enum class Integrity {
    VALID,
    CORRUPT,
    UNVERIFIED,
}

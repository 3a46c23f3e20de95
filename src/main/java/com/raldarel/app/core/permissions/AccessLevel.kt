/*
 * Three levels of media access a permission check can report.
 */
package com.raldarel.app.core.permissions

enum class AccessLevel { FULL, PARTIAL, NONE }

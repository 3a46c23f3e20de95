/*
 * Names the three kinds a DuplicateGroup can carry in its kind field.
 */
package com.raldarel.app.feature.library.data

enum class GroupKind { EXACT, SIMILAR, BURST }

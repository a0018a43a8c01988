/*
 * Lists the three tones a sync presentation can carry, from normal to danger.
 */
package com.norbenor.os

enum class SyncTone {
    NORMAL,

    WARN,

    DANGER,
}

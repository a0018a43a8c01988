/*
 * Named lifecycle and failure events a runtime can report by value.
 */
package com.norbenor.os

enum class RuntimeEvent {
    STARTED,
    EDITOR_LOADING,
    EDITOR_READY,
    ACCESS_GATE,
    RENDERER_STOPPED,
    PAGE_LOAD_FAILED,
    FILE_PICKER_UNAVAILABLE
}

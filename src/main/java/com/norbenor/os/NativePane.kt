package com.norbenor.os

/** A split-view pane swapped between the list and the open page. PAGE is the default. */
enum class NativePane { PAGE, NOTES, FAVORITES, RECENT, TAGS, TAG_NOTES, SEARCH }

package com.norbenor.os

// Steps of the create sheet.
enum class CreateStep { MENU, INBOX, NOTE, TASK }

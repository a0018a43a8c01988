/*
 * Exception with the fixed message "client outdated" and no other data.
 */
package com.norbenor.os

class ClientOutdatedException : Exception("client outdated")

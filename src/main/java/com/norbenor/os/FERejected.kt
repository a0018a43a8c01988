/*
 * An exception that carries only a message and no cause.
 */
package com.norbenor.os

class FERejected(message: String) : Exception(message)

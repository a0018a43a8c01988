/*
 * Exception that carries the reason an install package is refused.
 */
package com.norbenor.os

class ApkRejected(message: String) : Exception(message)

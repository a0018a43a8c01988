/*
 * An exception that carries only a message and no cause.
 */
package com.norbenor.os

// 信封或清单不合规时抛出，消息说明哪一处不对
class FERejected(message: String) : Exception(message)

/*
 * Exception whose message is the given text prefixed with "invalid profile: ".
 */
package com.brarirex.vpn

class InvalidProfile(msg: String) : Exception("invalid profile: $msg")

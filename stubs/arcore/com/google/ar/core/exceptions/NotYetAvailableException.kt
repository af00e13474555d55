/*
 * Stand-in for ARCore's NotYetAvailableException: the requested data is not ready for this frame.
 */
package com.google.ar.core.exceptions

class NotYetAvailableException : Exception()

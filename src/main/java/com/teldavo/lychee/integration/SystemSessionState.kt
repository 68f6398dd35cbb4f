/*
 * A session is either authenticated, in need of login, or unavailable.
 */
package com.teldavo.lychee.integration

enum class SystemSessionState { AUTHENTICATED, LOGIN_REQUIRED, UNAVAILABLE }

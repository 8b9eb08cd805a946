// Stand-in for Facebook's FacebookException (com.facebook), not served.
package com.facebook;

public class FacebookException extends RuntimeException {
}

/* Stand-in for sea_monster's BaseException: the failure of an HTTP request. */
package com.sea_monster.exception;

public class BaseException extends Exception {
    public BaseException(String message) {
        super(message);
    }
}

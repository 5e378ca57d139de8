/*
 * Wraps one error description string; ScriptSync's download listener receives it on failure.
 */
package com.qualator.scriptsync;

public class Error {
    public String errorDes;
    public Error(String error){
        this.errorDes = error;
    }
}

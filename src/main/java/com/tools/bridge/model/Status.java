/*
 * Lists the stages of a game: idle, then downloading, downloaded, installing and installed.
 */
package com.tools.bridge.model;

public enum Status {
    idle, downloading, downloaded, installing, installed
}

package com.telverel.screenmirroring;

/**
 * Plain: the first commit only names this type; its work lies outside this program.
 */
public class ScreenMirroringThread {
}

/*
 * An ArrayList subtype that adds no members and behaves as ArrayList.
 */
package com.telverel.wifidocutil;

import java.util.ArrayList;

public class Cus_ArrayList<T> extends ArrayList<T> {
}

/*
 * Declares an empty model type with no fields, constructors or methods.
 */
package com.melrevik.dontalk2;

public class PungTalkModel {
}

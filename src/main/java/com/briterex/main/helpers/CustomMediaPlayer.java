/*
 * Declares an empty class with no fields or methods.
 */
package com.briterex.main.helpers;

public class CustomMediaPlayer {
}

/*
 * Subclasses MainActivity unchanged, inheriting all of its behavior.
 */
package com.priroria.firstmission;

public final class MultiplayerActivity extends MainActivity
{
}

/*
 * Subclass of MainActivity that adds nothing, giving it a distinct activity class.
 */
package com.priroria.firstmission;

public final class CampaignActivity extends MainActivity { }

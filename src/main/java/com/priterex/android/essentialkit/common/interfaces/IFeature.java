/*
 * Lets a feature report its name as a string.
 */
package com.priterex.android.essentialkit.common.interfaces;

public interface IFeature {

    String getFeatureName();
}
